package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static queue for Sensor Data events
 */
public class SensorDataQueue {
    // static event queue
    public static LinkedBlockingQueue lbqQueue = new LinkedBlockingQueue();
 	
    // listener list
    protected final static transient CopyOnWriteArrayList<SensorDataEventListener> sensorDataListeners = 
                                            new CopyOnWriteArrayList<SensorDataEventListener>();


    /**
     * Return top of sensor event queue
     * @return SensorDataEvent
     * @throws InterruptedException
     */
    public static SensorDataEvent get() throws InterruptedException {
		// Blocks while the queue is empty; notifyListeners checks isEmpty first.
		return (SensorDataEvent) lbqQueue.take();
    }
 
    /**
     * Check if sensor event queue is empty
     * @return True if empty, false if not
     */
    public static boolean isEmpty() {
		// Only a snapshot: a producer thread may add an entry right after this returns.
		if (lbqQueue.peek() == null)
			return true;
		return false;
    }
 
    /**
     * Add entry to sensor event queue
     * @param data SensorDataEvent
     */
    public static void put(SensorDataEvent data) {
		// The queue is unbounded, so add never blocks.
		lbqQueue.add(data);
    }
 
    /**
     * Clear sensor event queue
     */
    public static void clear() {
		lbqQueue.clear();
    }
    
    /**
     * Method to add a listener that listens for events on the queue
     * @param l SensorDataEventListener
     */
    public static void addListener(SensorDataEventListener l) 
    {
        // Add and remove lock the list itself, so the check and add happen as one step and
        // duplicates are prevented.
        List list = sensorDataListeners;
        synchronized(list) {
            if (!list.contains(l))
                    list.add(l);
        }
    }

    /**
     * Method to remove a listener that listens for events on the queue
     * @param l SensorDataEventListener
     */
    public static void removeListener(SensorDataEventListener l) 
    {
        List list = sensorDataListeners;
        synchronized(list) {
            // Removing an absent listener is a no-op.
            if (list.contains(l))
                    list.remove(l);
        }
    }

    /**
     * Notify listeners that event was sent
     * @param maxEvents int. Max data events to process
     * @return True if event handled
     */
    public static boolean notifyListeners(int maxEvents)
    {
        SensorDataEvent ev;
        boolean handled = false;
        int i;
        
        // forward event to each HID listener
        for (i = 0; !isEmpty() && (i < maxEvents); )
	{
            try
            {
                ev = get();
                if (ev.eventType == SensorDataEvent.START_EV) {
                    // Start and stop markers switch tuning mode and are still forwarded to
                    // listeners.
                    CdcDesignCenter.cdcinstance().setTuningMode(true);
                } else if (ev.eventType == SensorDataEvent.STOP_EV) {
                    CdcDesignCenter.cdcinstance().setTuningMode(false);
                } else {
                    // Only data events count toward maxEvents, so markers never use up the batch.
                    i++;
                }
                
                List list = Collections.synchronizedList(sensorDataListeners);
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        SensorDataEventListener listener = (SensorDataEventListener)iterator.next();
                        // Every listener is called for every event; handled becomes true if any
                        // one of them returns true.
                        if (listener.sensorDataEvent(ev))
                            handled = true;
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is logged, the thread keeps its interrupt status and processing stops.
                Logger.getLogger(SensorDataQueue.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                break;
            }
	}

        // return flag status
        return handled;
    }

    /**
     * Notify listeners that data has changed
     */
    public static void notifyListenersDataUpdate()
    {
        // One call per batch, after the individual events have been delivered.
        List list = Collections.synchronizedList(sensorDataListeners);
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                SensorDataEventListener listener = (SensorDataEventListener)iterator.next();
                listener.sensorDataUpdate();
            }
        }
    }
}
