package com.ti.msp430.captivate.DataView;

/**
 * Contains information about the current state of an element. This object is passed in events
 * when the touch or proximity state of the element changes.
 *
 */
public class ElementStatusEvent
{
	/**
	 * The element whose touch or prox state changed.
	 */
	public Element element;

}
