/*
 * Holds up to 29 user data values, each built from two bytes; numPts tells how many entries of the
 * 29-long array are filled.
 */
package com.ti.msp430.captivate.HidEvents;

public class UserDataEvent 
{

    public static final int DATA_EV = 0;
    public static final int START_EV = 1;
    public static final int STOP_EV = 2;
    public static final int MAX_DATA_PTS = 29;
    public int eventType;
    public int numPts;
    public int data[];

    public UserDataEvent() {
        eventType = DATA_EV;
        numPts = 0;
        data = new int[MAX_DATA_PTS];
    }

}
