package com.ti.msp430.captivate.DataView;

import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;

/**
 * This class represents a LowLevel sensor input. This class forms the aggregation between the LowLevel
 * sensor knowledge, and a high level sensor representation. This class knows which sensor is assigned for
 * each input, the specific hardware port the signal comes in on, as well as which controller port is used to
 * generate the signal. This class also contains run time data about this signal through the touch, prox, count
 * and lta values. This class contains methods to calculate the Prox and Touch thresholds from a long term average.
 */
public class Channel extends DataViewObj
{
	private static final long serialVersionUID = 1L;

	/**
	 * parent timecycle containing this channel
	 */
	private TimeCycle timeCycle;
	/**
	 * Port on the MSP430 device used or associated with this electrode
	 */
	private Port port;
	/**
	 * Element represented by this channel
	 */
	private Element element;
	/**
	 * Set to true when this channel is touched
	 */
	private boolean touch;
	/**
	 * Set to true when this channel is in proxity (but not necessarily touched)
	 */
	private boolean prox;
	/**
	 * Current count of this channel
	 */
	private int count;
	/**
	 * Last LongTermAverage value of this channel
	 */
	private int lta;

	/**
	 * Port and element start unset, so debugPrint and the threshold methods need both assigned
	 * first.
	 */
	public Channel(final TimeCycle parentTimeCycle)
	{
	    this.timeCycle = parentTimeCycle;
		port = null;
		element = null;
	}

	/**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    @Override
    protected void init()
    {
        // Resets run-time state only; with no element yet, the setters do not reach an element.
        super.init();
        setTouch(false);
        setProx(false);
        setCount(0);
        setLta(0);
    }

	/**
	 * Print the port, element and channel names of this channel
	 */
	public void debugPrint()
	{

		// Throws NullPointerException when port or element is still unset.
		System.out.println(String.format("        Port %s, element %s, channelNum %s",
		        port.getName(), element.getName(), getName()));
	}

	/**
	 * Set the current prox value.
	 * Note that the element's is set too, as long as there is a valid element object
	 */
	public void setProx(final boolean prox)
	{
		// The element is notified only when its own value changes, so repeated equal values raise
		// no event.
		this.prox = prox;
		if(element != null)
		{
			element.setProx(prox);
		}
	}

	/**
	 * Get the current prox value.
	 */
	public boolean getProx()
	{
		return prox;
	}

	/**
	 * Set the current touch value.
	 * Note that the element's is set too, as long as there is a valid element object
	 */
	public void setTouch(final boolean touch)
	{
		this.touch = touch;
		if(element != null)
		{
			element.setTouch(touch);
		}
	}

	/**
	 * Get the current touch value.
	 */
	public boolean getTouch()
	{
		return touch;
	}

	/**
	 * Set the current count value.
	 */
	public void setCount(final int count)
	{
		this.count = count;
	}

	/**
	 * Get the current count value.
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Set the current Long Term Average value.
	 */
	public void setLta(final int lta)
	{
		this.lta = lta;
	}

	/**
	 * Get the current Long Term Average value.
	 */
	public int getLta()
	{
		return lta;
	}

	/**
	 * Set the element for this channel.
	 */
	public void setElement(final Element element)
	{
		this.element = element;
	}

	/**
	 * Return the element associated with this channel
	 * @return
	 */
	public Element getElement()
	{
		return element;
	}

	/**
	 * Set the port for this channel.
	 */
	public void setPort(final Port port)
	{
		this.port = port;
	}

	/**
	 * Return the port on the MSP430 assigned for this electrode signal.
	 */
	public Port getPort()
	{
		return port;
	}

	/**
	 * Parent time cycle for this channel
	 */
	public TimeCycle getTimeCycle()
	{
	    return timeCycle;
	}

	/**
	 * Calculates the digital proximity threshold value from the analog long term average value
	 * passed in.
	 * @param longTermAvg - Long Term Average value for input MSP430 port/electrode.
	 * @return Int digital threshold value for this proximity detect channel as an unsigned 16
	 *         bit value.
	 */
	public int calcProxThreshold(final int longTermAvg)
	{
		int proxValue;

		// Requires an element with a sensor; the delta comes straight from the sensor, not from
		// the average.
		Sensor sensor = element.getSensor();
		int defaultProxDelta = sensor.getProxThreshold();

		// Calculate the non-prox threshold which is altered by the current value for proximity
		// threshold
		if(sensor.getCapMode() == Sensor.CapMode.MUTUAL)
		{
			// Mutual cap counts increase post-touch rather than decrease, so default proximity
			// threshold is added to the long-term average
			proxValue = longTermAvg + defaultProxDelta;
		}
		else
		{
			// Self cap counts are the opposite, so the default proximity threshold value is
			// subtracted.
			proxValue = Math.max(0, longTermAvg - defaultProxDelta);
		}

		return proxValue;
	}

	/**
	 * Calculates the digital touch threshold value from the analog long term average value
	 * passed in.
	 * @param longTermAvg - Long Term Average value for input MSP430 port/electrode.
	 * @return Int digital threshold value for this touch detect channel as an unsigned 16
	 *         bit value.
	 */
	public int calcTouchThreshold(final int longTermAvg)
	{
		int touchVal;
		Sensor sensor = element.getSensor();
		// These calculations are used to predict the new Touch and prox thresholds after a change
		// in threshold value
		int defaultTouchDelta = longTermAvg * element.getTouchThreshold()
				/ Controller.instance().getTouchStepSize();
		// Calculate the touch threshold which is altered by the current value for touch
		// threshold
		if(sensor.getCapMode() == Sensor.CapMode.MUTUAL)
		{
			// Mutual cap counts increase post-touch rather than decrease, so the touch
			// delta is added to the long-term average
			touchVal = longTermAvg + defaultTouchDelta;
		}
		else
		{
			// Self cap counts are the opposite, so the touch delta is
			// subtracted.
			touchVal = Math.max(0, longTermAvg - defaultTouchDelta);
		}

		return touchVal;
	}

}
