package com.ti.msp430.captivate.HidEvents;

/**
 * Interface to pass UserDataEvents to a listener
 */
public interface UserDataEventListener {
    // return true if event handled
    public boolean userDataEvent(UserDataEvent ev);

    // handle update for entire queue
    public void userDataUpdate();

}
