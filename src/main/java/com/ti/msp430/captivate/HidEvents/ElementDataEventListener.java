package com.ti.msp430.captivate.HidEvents;

/**
 * Interface required for listening to Element Data events
 */

public interface ElementDataEventListener {
    // return true if event handled
    public boolean elementDataEvent(ElementDataEvent ev);
    
    // handle update for entire queue
    public void elementDataUpdate();

}
