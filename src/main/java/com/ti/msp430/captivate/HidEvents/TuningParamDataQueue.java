package com.ti.msp430.captivate.HidEvents;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static queue for tuning parameter data
 */

public class TuningParamDataQueue 
{
    // static event queue
    public static LinkedBlockingQueue lbqQueue = new LinkedBlockingQueue();
 	
    // listener list
    protected final static transient CopyOnWriteArrayList<TuningParamDataEventListener> tuningParamDataListeners = 
                                            new CopyOnWriteArrayList<TuningParamDataEventListener>();
	
    /**
     * Return top of tuning data event queue
     * @return TuningParamDataEvent
     * @throws InterruptedException
     */
    public static TuningParamDataEvent get() throws InterruptedException {
		// Blocks while the queue is empty; callers check isEmpty first.
		return (TuningParamDataEvent) lbqQueue.take();
    }
 
    /**
     * Check if tuning data event queue is empty
     * @return boolean
     */
    public static boolean isEmpty() {
		// Only a snapshot: another thread may change the queue right after this returns.
		if (lbqQueue.peek() == null)
			return true;
		return false;
    }
 
    /**
     * Add entry to tuning data event queue
     * @param data TuningParamDataEvent
     */
    public static void put(TuningParamDataEvent data) {
		// The queue is unbounded, so add never blocks.
		lbqQueue.add(data);
    }
 
    /**
     * Clear tuning data event queue
     */
    public static void clear() {
		lbqQueue.clear();
    }
    
    /**
     * Method to add a listener that listens for events on the queue
     * @param l TuningParamDataEventListener
     */
    public static void addListener(TuningParamDataEventListener l) 
    {
        // Add and remove lock the list itself, so the check and add happen as one step and
        // duplicates are prevented.
        List list = tuningParamDataListeners;
        synchronized(list) {
            if (!list.contains(l))
                    list.add(l);
        }
    }

    /**
     * Method to remove a listener that listens for events on the queue
     * @param l TuningParamDataEventListener
     */
    public static void removeListener(TuningParamDataEventListener l) 
    {
        List list = tuningParamDataListeners;
        synchronized(list) {
            // Removing an absent listener is a no-op.
            if (list.contains(l))
                    list.remove(l);
        }
    }

    /**
     * Notify listeners that an event was generated
     * @param maxEvents int. Max events to process
     * @return boolean True if event handled
     */
    public static boolean notifyListeners(int maxEvents)
    {
        TuningParamDataEvent ev;
        boolean handled = false;
        int i;
        
        // forward event to each HID listener
        for (i = 0; !isEmpty() && (i < maxEvents); )
	{
            try
            {
                ev = get();
                i++;
                
                List list = Collections.synchronizedList(tuningParamDataListeners);
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        TuningParamDataEventListener listener = (TuningParamDataEventListener)iterator.next();
                        // Every listener sees every event; handled is true if any one of them
                        // handled it.
                        if (listener.tuningParamDataEvent(ev))
                            handled = true;
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is logged, the thread keeps its interrupt status and processing stops.
                Logger.getLogger(TuningParamDataQueue.class.getName()).log(Level.SEVERE, null, ex);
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
        // One call per batch, after the individual events.
        List list = Collections.synchronizedList(tuningParamDataListeners);
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                TuningParamDataEventListener listener = (TuningParamDataEventListener)iterator.next();
                listener.tuningParamDataUpdate();
            }
        }
    }
}
