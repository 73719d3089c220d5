/*
 * Keeps the command-assembly state that subclasses fill from received bytes: a 256-entry buffer, a
 * fill index, and the packet type code, which holds the error code until a packet sets it. A
 * failed read marks the HID connection as down in the design center.
 */
package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.HidManagement.HidInterface;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

/**
 * Cdc implementation of HidInterface
 */
public class CdcHidInterface extends HidInterface {

    protected static int MAX_CMD_SIZE = 256;
    protected static int SENSOR_CMD = 0;
    protected static int CYCLE_CMD = 1;
    protected static int TRACKPAD_CMD = 2;
    /**
     * The first byte of a packet is checked against these codes, and any other code is handled as
     * tuning-parameter data.
     */
    protected static int USER_DATA_CMD = 0x10;
    protected static int ERROR_CMD = 0xFF;
    
    protected int[] cmdBuf = new int[MAX_CMD_SIZE];
    protected int cmdIndex;
    protected int cmdType = ERROR_CMD;

    /**
     * Constructor
     */
    public CdcHidInterface() {
        super();
        this.cmdIndex = 0;
    }

    /**
     * Called if round trip error. Forwards event as HID status
     */
    public void fireUnableToReadEvent() {
        CdcDesignCenter.cdcinstance().setHidConnectionStatus(false);
    }

}
