package com.ti.msp430.captivate.HidEvents;

/**
 * Interface for handle CDC tuning data events
 */

public interface TuningParamDataEventListener {
    /**
     * Handle tuning data event. Returns true if event handled
     * @param ev TuningParamDataEvent
     * @return boolean
     */
    public boolean tuningParamDataEvent(TuningParamDataEvent ev);

    /**
     * Handle update for entire queue
     */
    public void tuningParamDataUpdate();

}
