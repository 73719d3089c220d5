package com.ti.msp430.captivate.HidEvents;

/**
 * Event class used for transmission of Sensor Data
 */
public class SensorDataEvent
{

    /**
     * Data events carry a payload in dataBuf; start and stop markers leave it null.
     */
    public static final int DATA_EV = 0;
    public static final int START_EV = 1;
    public static final int STOP_EV = 2;
    public int eventType;
    public int id;
    /**
     * Holds the payload after the id byte, with the command byte and id left out.
     */
    public int dataBuf[];
    
    /**
     * Constructor
     */
    public SensorDataEvent() {
		eventType = DATA_EV;
		id = 0;
        dataBuf = null;
    }
    
}
