package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static class used for Element Data event management
 */
public class ElementDataQueue
{
    // static event queue
    public static LinkedBlockingQueue lbqQueue = new LinkedBlockingQueue();
 	
    // listener list
    protected final static transient CopyOnWriteArrayList<ElementDataEventListener> elementDataListeners = 
                                            new CopyOnWriteArrayList<ElementDataEventListener>();

    /**
     * Return top of Element Data event queue
     * @return ElementDataEvent
     * @throws InterruptedException
     */
    public static ElementDataEvent get() throws InterruptedException {
		// Blocks while the queue is empty, so callers check isEmpty first to avoid waiting.
		return (ElementDataEvent) lbqQueue.take();
    }
 
    /**
     * Check if Element Data event queue is empty
     * @return True if empty, false if not
     */
    public static boolean isEmpty() {
		// Only a snapshot: another thread may add or take an entry right after this returns.
		if (lbqQueue.peek() == null)
			return true;
		return false;
    }
 
    /**
     * Add entry to Element Data event queue
     * @param data ElementDataEvent
     */
    public static void put(ElementDataEvent data) {
		// The queue is unbounded, so add never fails for lack of space and producers never block.
		lbqQueue.add(data);
    }
 
    /**
     * Clear Element Data event queue
     */
    public static void clear() {
		lbqQueue.clear();
    }
    
    /**
     * Method to add a listener that listens for events on the queue
     * @param l ElementDataEventListener
     */
    public static void addListener(ElementDataEventListener l) 
    {
        // Add and remove lock the list itself, so the check and the add happen as one step and a
        // listener is never registered twice.
        List list = elementDataListeners;
        synchronized(list) {
            if (!list.contains(l))
                    list.add(l);
        }
    }

    /**
     * Method to remove a listener that listens for events on the queue
     * @param l ElementDataEventListener
     */
    public static void removeListener(ElementDataEventListener l) 
    {
        List list = elementDataListeners;
        synchronized(list) {
            // Removing an absent listener is a no-op.
            if (list.contains(l))
                    list.remove(l);
        }
    }

    /**
     * Notify listeners that event was sent
     * @param maxEvents int
     * @return True if event handled
     */
    public static boolean notifyListeners(int maxEvents)
    {
        ElementDataEvent ev;
        boolean handled = false;
        int i;
        
        // forward event to each HID listener
        for (i = 0; !isEmpty() && (i < maxEvents); )
	{
            try
            {
                ev = get();
                if (ev.eventType == ElementDataEvent.START_EV) {
                    // Start and stop markers switch tuning mode but are still passed to listeners
                    // afterwards.
                    CdcDesignCenter.cdcinstance().setTuningMode(true);
                } else if (ev.eventType == ElementDataEvent.STOP_EV) {
                    CdcDesignCenter.cdcinstance().setTuningMode(false);
                } else {
                    StaticInfo.debug("SensorId: " + ev.sensorId + " TimeCycle: " + ev.timeCycleId
                            + " Elem: " + ev.elementId + " Count: " + ev.count + " Lta: " +
                        ev.lta + " Prox: " + ev.proxState + " Touch: " + ev.touchState, 
                        4);
                }
                // start and stop events count towards maxEvents too
                i++;
                
                List list = Collections.synchronizedList(elementDataListeners);
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ElementDataEventListener listener = (ElementDataEventListener)iterator.next();
                        // Every listener sees every event, even after an earlier listener has
                        // handled it; the return value is only OR-ed together.
                        if (listener.elementDataEvent(ev))
                            handled = true;
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is logged, the thread keeps its interrupt status and processing stops.
                Logger.getLogger(ElementDataQueue.class.getName()).log(Level.SEVERE, null, ex);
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
        // Called once per batch after notifyListeners, rather than once per event.
        List list = Collections.synchronizedList(elementDataListeners);
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                ElementDataEventListener listener = (ElementDataEventListener)iterator.next();
                listener.elementDataUpdate();
            }
        }
    }
}
