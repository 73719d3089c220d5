package com.ti.msp430.captivate.DataView;

/**
 * Result data for an element
 */
public class ElementData implements Cloneable
{
    /**
     * Channel id of element
     */
    public int channelId = 0;
    /**
     * Current lta for element
     */
    public int lta = 0;
    /**
     * Current count value for element
     */
    public int count = 0;
    /**
     * Is there a press on this element
     */
    public boolean pressActive = false;
    /**
     * Is there a proximity detected near this element
     */
    public boolean proximityActive = false;

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen since this class implements Cloneable; the copy is shallow.
            throw new Error("Impossible error");
        }
    }

    @Override
    public String toString()
    {
        return "channelId: " + channelId + " lta: " + lta + " coutn: " + count + " pressActive: " + pressActive + " proximityActive: " + proximityActive;
    }

}
