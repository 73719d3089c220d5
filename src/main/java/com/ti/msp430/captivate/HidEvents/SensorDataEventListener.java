package com.ti.msp430.captivate.HidEvents;

/**
 * Interface to provide listener with sensor data 
 */
public interface SensorDataEventListener {
    /**
     * Method to process event, returns true if event handled
     * @param ev SensorDataEvent
     * @return boolean
     */
    public boolean sensorDataEvent(SensorDataEvent ev);

    /**
     * Method to handle data update
     */
    public void sensorDataUpdate();

}
