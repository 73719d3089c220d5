package com.ti.msp430.captivate.DataView;

import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.Tuning.IntElementNoiseImmunityTuningParam;
import com.ti.msp430.captivate.Tuning.IntElementTuningParam;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logical Element of the dataview, formed by a tx and an rx electrode.
 *
 */
public class Element extends DataViewObj
{
    private static final long serialVersionUID = 1L;

    /**
     * Sensor this element belongs to
     */
    private Sensor sensor;
    /**
     * Electrodes this element gets its signal from, or controls tx with
     */
	private Electrode txElectrode;
	private Electrode rxElectrode;

	/**
	 * This element currently shows touch
	 */
	private boolean touch;
	/**
	 * This element currently shows proximity but not touch
	 */
	private boolean prox;
	/**
	 * Objects that want to be called back when this element state changes
	 */
	protected transient CopyOnWriteArrayList<ElementStatusEventListener> statusListeners;

	public Element(final Sensor sensor)
	{
	    this.sensor = sensor;
	    this.txElectrode = null;
	    this.rxElectrode = null;
	}

	/**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    @Override
    protected void init()
    {
        super.init();
        statusListeners = new CopyOnWriteArrayList<ElementStatusEventListener>();
    }

	public void addElementStatusEventListener(final ElementStatusEventListener listener)
	{
		// Add and remove lock the list itself, so the check and the add happen as one step.
		List<ElementStatusEventListener> listeners = statusListeners;
		synchronized (listeners)
		{
			if(!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	public void removeElementStatusEventListener(final ElementStatusEventListener listener)
	{
		List<ElementStatusEventListener> listeners = statusListeners;
		synchronized (listeners)
		{
			if(listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	private void notifyListeners()
	{
		// The event carries only this element; listeners read touch and prox from it.
		ElementStatusEvent ev = new ElementStatusEvent();
		ev.element = this;
		List<ElementStatusEventListener> listeners = Collections.synchronizedList(statusListeners);
		synchronized (listeners)
		{
			for(ElementStatusEventListener listener: listeners)
			{
				// Listeners run on the caller's thread, and one that throws stops the remaining
				// ones.
				listener.elementStatusEvent(ev);
			}

		}
	}

	public void setProx(final boolean prox)
	{
	    // Events fire only on an actual change.
	    if(prox != this.prox)
	    {
    	    this.prox = prox;
    	    notifyListeners();
	    }
	}

	public boolean getProx()
	{
		return prox;
	}

	public void setTouch(final boolean touch)
	{
	    if(touch != this.touch)
	    {
    	    this.touch = touch;
    	    notifyListeners();
	    }
	}

	public boolean getTouch()
	{
		return touch;
	}

	public void setTx(final Electrode txElectrode)
	{
	    // Unregisters from the old electrode first so an electrode never lists an element that no
	    // longer uses it.
	    if(this.txElectrode != null)
	    {
	        this.txElectrode.removeElement(this);
	    }
	    this.txElectrode = txElectrode;
		if(txElectrode != null)
		{
		    this.txElectrode.addElement(this);
		}
	}

	public Electrode getTx()
	{
	    return txElectrode;
	}

	public void setRx(final Electrode rxElectrode)
	{
	    if(this.rxElectrode != null)
	    {
	        this.rxElectrode.removeElement(this);
	    }
	    this.rxElectrode = rxElectrode;
        if(rxElectrode != null)
        {
            this.rxElectrode.addElement(this);
        }
	}

	public Electrode getRx()
	{
	    return rxElectrode;
	}

    public Sensor getSensor()
    {
        return sensor;
    }

	public int getTouchThreshold()
	{
		return getParameterValue("Touch_Threshold");
	}

	/**
     * Retrieve the current value of a sensor tuning parameter for this element.
     * @param paramName Name of the parameter to retrieve.
     * @return The parameter value, or 0 if the sensor has no such parameter.
     */
    public int getParameterValue(final String paramName)
    {
        // Throws ClassCastException if the named parameter is not an IntElementTuningParam.
        IntElementTuningParam tuningParam = (IntElementTuningParam) sensor.getParameter(paramName);
        int returnVal = 0;
        if(tuningParam != null)
        {
            // Retrieve the parameter value.
            returnVal = tuningParam.getCurrVal(this);
        }

        return returnVal;
    }

    /**
     * Retrieve the current values of a noise immunity tuning parameter for this element.
     * @param paramName Name of the parameter to retrieve.
     * @return The parameter values, or null if the sensor has no such parameter.
     */
    public int[] getNoiseImmunityParameterValues(final String paramName)
    {
        IntElementNoiseImmunityTuningParam tuningParam;
        tuningParam = (IntElementNoiseImmunityTuningParam) sensor.getParameter(paramName);
        int[] returnVals = null;

        if(tuningParam != null)
        {
            returnVals = tuningParam.getCurrVals(this);
        }

        return returnVals;
    }

}
