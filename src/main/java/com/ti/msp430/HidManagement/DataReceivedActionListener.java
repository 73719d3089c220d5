package com.ti.msp430.HidManagement;

/**
 * Receives what a HidDataReceiveThread reads.
 */
public interface DataReceivedActionListener {

    /**
     * Called once for each read; data may be null or empty.
     */
    void fireByteReceivedEvent(byte[] data);

    /**
     * Called once when a read fails; the thread ends after it.
     */
    void fireUnableToReadEvent();
}
