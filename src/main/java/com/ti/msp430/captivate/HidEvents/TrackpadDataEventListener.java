package com.ti.msp430.captivate.HidEvents;

/**
 * Listeners return true when they handle an event; trackpadDataUpdate is called once per batch.
 */
public interface TrackpadDataEventListener {
    // return true if event handled
    public boolean trackpadDataEvent(TrackpadDataEvent ev);

    // handle update for entire queue
    public void trackpadDataUpdate();

}
