/*
 * Carries one element's count and long-term average from a cycle packet, or a start or stop marker
 * that turns tuning mode on or off as the queue drains. The constructor defaults to an empty data
 * event.
 */
package com.ti.msp430.captivate.HidEvents;

/**
 * Event class used for transmission of Element Data
 */
public class ElementDataEvent
{

    public static final int DATA_EV = 0;
    public static final int START_EV = 1;
    public static final int STOP_EV = 2;
    public int eventType;
    public int sensorId;
    public int timeCycleId;
    public int elementId;
    public int count;
    public int lta;
    public boolean touchState;
    public boolean proxState;

    /**
     * Constructor
     */
    public ElementDataEvent()
    {
        eventType = DATA_EV;
        sensorId = 0;
        timeCycleId = 0;
        elementId = 0;
        count = 0;
        lta = 0;
        touchState = false;
        proxState = false;
    }
}
