package com.ti.msp430.captivate.DataView;

import com.ti.msp430.captivate.CdcBeans.Sensor;

import java.util.Collection;
import java.util.TreeMap;

/**
 * This class is a high level representation of a sensor electrode
 */

public class Electrode extends DataViewObj
{
	private static final long serialVersionUID = 1L;

	/**
	 * Direction this electrode is being driven
	 */
	public enum Direction
	{
		TX, RX
	}
	/**
	 * Sensor this electrode is associated with
	 */
	private Sensor sensor;
	/**
	 * Are this electrodes signals sent out (tx), or received (rx) from a chip port
	 */
	private Direction direction;
	/**
	 * Objects using this electrode
	 */
	private TreeMap<String, Element> elements;


	public Electrode(final Sensor sensor)
	{
	    this.sensor = sensor;
	    // New electrodes default to RX until setDirection is called.
	    this.direction = Direction.RX;
	    this.elements = new TreeMap<String, Element>();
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
	 * Set the direction this electrode is driven
	 * @param direction
	 */
	public void setDirection(Direction direction)
	{
	    this.direction = direction;
	}

	/**
	 * Get the direction this electrode is driven
	 * @return
	 */
	public Direction getDirection()
	{
	    return this.direction;
	}

	public Sensor getSensor()
	{
	    return sensor;
	}

	public void addElement(final Element element)
	{
		// Keyed by element name; a second element with the same name replaces the first.
		elements.put(element.getName(), element);
	}

	public void removeElement(final Element element)
	{
		elements.remove(element.getName());
	}

	public Collection<Element> getElements()
	{
		return elements.values();
	}

}
