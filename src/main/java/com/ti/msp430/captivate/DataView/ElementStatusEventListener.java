package com.ti.msp430.captivate.DataView;

/**
 * Interface used for receiving information about an element's status. Objects register and receive
 * this notification when the touch or proximity state of an element changes.
 */
public interface ElementStatusEventListener
{
    /**
     * Notification of an element update is received through this method, with a new
     * ElementStatusEvent object containing information about the current state of the element.
     * @param e {@link ElementStatusEvent} information about the current state of the element.
     */
    public void elementStatusEvent(ElementStatusEvent e);
}
