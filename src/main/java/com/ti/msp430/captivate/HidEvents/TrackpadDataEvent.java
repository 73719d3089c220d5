/*
 * Carries one trackpad packet's payload, or a start or stop marker, and maps its gesture code to a
 * text description. The description table is static and is built by the first constructor call, so
 * getGestureString works only after an event has been constructed.
 */
package com.ti.msp430.captivate.HidEvents;

import java.util.TreeMap;

public class TrackpadDataEvent {

    // gesture code to description, filled on first construction
    public static TreeMap<Integer,String> gestureMap = null;
    
    public static final int DATA_EV = 0;
    public static final int START_EV = 1;
    public static final int STOP_EV = 2;
    public int eventType;
    public int id;
    public int dataBuf[];

    public String getGestureString() {
        // Codes not in the table, such as 1, return null.
        return gestureMap.get(getGesture());
    }
    
    public int getGesture() {
        // The gesture code is the second payload value; dataBuf is null on start and stop markers,
        // so call this only on data events.
        return dataBuf[1];
    }

    public TrackpadDataEvent() {
        eventType = DATA_EV;
        id = 0;
        dataBuf = null;
        
        if ( gestureMap == null ) {
            gestureMap = new TreeMap<Integer, String>();
            gestureMap.put(0,"Wake On Proximity Detection");
            gestureMap.put(2,"Single Touch Single Tap");
            gestureMap.put(3,"Single Touch Double Tap");
            gestureMap.put(4,"Two Touch Single Tap");
            gestureMap.put(5,"Two Touch Double Tap");
            gestureMap.put(6,"Tap And Hold");
            gestureMap.put(7,"Two Touch Tap And Hold");
            gestureMap.put(8,"Swipe Left");
            gestureMap.put(9,"Swipe Right");
            gestureMap.put(10,"Swipe Up");
            gestureMap.put(11,"Swipe Down");
            gestureMap.put(0xff,"No Gesture Detected");            
        }
    }
    
}
