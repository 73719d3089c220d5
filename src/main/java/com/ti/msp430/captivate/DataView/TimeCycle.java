package com.ti.msp430.captivate.DataView;

import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;

/**
 * Contains information about the channels on a controller and which ones use the same controller
 * port. One timecycle will transmit on a controller port, capture data on one or more channels.
 */
public class TimeCycle extends DataViewObj
{
    private static final long serialVersionUID = 1L;

    /**
     * Port that holds the Captivate hardware for this timecycle
     */
    private Port txControllerPort;
    /**
     * Channels being measured with this timecycle, keyed by element name.
     */
    private TreeMap<String, Channel> channels;

    public TimeCycle()
    {
        this.txControllerPort = null;
        this.channels = new TreeMap<String, Channel>();
    }

    /**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    @Override
    protected void init()
    {
        super.init();
    }

    /**
     * Set this value for the controller port used in this cycle (Channel is TX port for this controller port)
     * @param controllerPort
     */
    public void setTxControllerPort(final Port controllerPort)
    {
        this.txControllerPort = controllerPort;
    }

    /**
     * Controller port used for this cycle (Channel is TX port for this controller port)
     * @return
     */
    public Port getTxControllerPort()
    {
        return this.txControllerPort;
    }

    /**
     * Add a channel, keyed by the name of its element
     * @param channel
     */
    public void addChannel(final Channel channel)
    {
        // The channel's element must be set first; a same-named element replaces the earlier
        // channel.
        channels.put(channel.getElement().getName(), channel);
    }

    /**
     * @param channel
     * @return Index of the channel in this cycle, or 0 if it is not found.
     */
    public int getChannelIndex(final Channel channel)
    {
        // Index follows element-name order, so adding a channel can shift the indexes of others.
        int ndx = 0;
        for(Channel expectedChannel: channels.values())
        {
            if(expectedChannel == channel)
            {
                return ndx;
            }
            ndx++;
        }
        // An absent channel returns 0, the same as the first channel.
        return 0;
    }

    /**
     * @param ndx Slot number for the given cycle.
     * @return Channel at the location ndx for the given cycle. Null if the index is too large.
     */
    public Channel getChannelByIndex(final int ndx)
    {
        Set<String> keys = this.channels.keySet();
        // Negative indexes are not checked and throw from the array access.
        if(keys.size() > ndx)
        {
            String keyAtIndex = keys.toArray(new String[0])[ndx];
            return channels.get(keyAtIndex);
        }

        return null;
    }

    /**
     * @return All channels of this cycle.
     */
    public Collection<Channel> getChannels()
    {
        return channels.values();
    }

    public void debugPrint()
    {
        System.out.println("Cycle " + getName());
        if(txControllerPort != null)
        {
            System.out.println(String.format("    ControllerPort: %s", txControllerPort.getName()));
        }
        else
        {
            System.out.println(String.format("    ControllerPort: NULL"));
        }
        System.out.println("    Channels");
        for(Channel channel: channels.values())
        {
            channel.debugPrint();
        }
    }
}
