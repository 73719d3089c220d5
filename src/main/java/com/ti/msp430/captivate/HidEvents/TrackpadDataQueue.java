package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackpadDataQueue
{
    // static event queue
    public static LinkedBlockingQueue lbqQueue = new LinkedBlockingQueue();
 	
    // listener list
    protected final static transient CopyOnWriteArrayList<TrackpadDataEventListener> trackpadDataListeners = 
                                            new CopyOnWriteArrayList<TrackpadDataEventListener>();
	
    /**
     * Return top of queue
     * @return TrackpadDataEvent
     * @throws InterruptedException
     */
    public static TrackpadDataEvent get() throws InterruptedException {
		// Blocks while the queue is empty; callers check isEmpty first.
		return (TrackpadDataEvent) lbqQueue.take();
    }
 
    /**
     * Check if queue is empty
     * @return True if empty, false otherwise
     */
    public static boolean isEmpty() {
		// Only a snapshot: another thread may change the queue right after this returns.
		if (lbqQueue.peek() == null)
			return true;
		return false;
    }
 
    /**
     * Add entry to queue
     * @param data TrackpadDataEvent
     */
    public static void put(TrackpadDataEvent data) {
		// The queue is unbounded, so add never blocks.
		lbqQueue.add(data);
    }
 
    /**
     * Clear all entries from queue
     */
    public static void clear() {
		lbqQueue.clear();
    }
    
    /**
     * Method to add a listener that listens for events on the queue
     * @param l TrackpadDataEventListener
     */
    public static void addListener(TrackpadDataEventListener l) 
    {
        // Add and remove lock the list itself, so the check and add happen as one step and
        // duplicates are prevented.
        List list = trackpadDataListeners;
        synchronized(list) {
            if (!list.contains(l))
                    list.add(l);
        }
    }

    /**
     * Method to remove a listener that listens for events on the queue
     * @param l TrackpadDataEventListener
     */
    public static void removeListener(TrackpadDataEventListener l) 
    {
        List list = trackpadDataListeners;
        synchronized(list) {
            // Removing an absent listener is a no-op.
            if (list.contains(l))
                    list.remove(l);
        }
    }

    /**
     * Notify listeners that an event was generated
     * @param maxEvents int. Max data events to process
     * @return boolean True if event handled
     */
    public static boolean notifyListeners(int maxEvents)
    {
        TrackpadDataEvent ev;
        boolean handled = false;
        int i;
        
        // forward event to each HID listener
        for (i = 0; !isEmpty() && (i < maxEvents); )
	{
            try
            {
                ev = get();
                if (ev.eventType == TrackpadDataEvent.START_EV) {
                    // Start and stop markers switch tuning mode and are still forwarded to
                    // listeners.
                    CdcDesignCenter.cdcinstance().setTuningMode(true);
                } else if (ev.eventType == TrackpadDataEvent.STOP_EV) {
                    CdcDesignCenter.cdcinstance().setTuningMode(false);
                } else {
                    // Only data events count toward maxEvents.
                    i++;
                }
                
                List list = Collections.synchronizedList(trackpadDataListeners);
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        TrackpadDataEventListener listener = (TrackpadDataEventListener)iterator.next();
                        // Every listener sees every event; handled is true if any one of them
                        // handled it.
                        if (listener.trackpadDataEvent(ev))
                            handled = true;
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is logged, the thread keeps its interrupt status and processing stops.
                Logger.getLogger(TrackpadDataQueue.class.getName()).log(Level.SEVERE, null, ex);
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
        List list = Collections.synchronizedList(trackpadDataListeners);
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                TrackpadDataEventListener listener = (TrackpadDataEventListener)iterator.next();
                listener.trackpadDataUpdate();
            }
        }
    }
}
