/*
 * Buffers incoming UserDataEvent objects in one static queue and hands them to registered
 * listeners. Producers call put, and a consumer calls notifyListeners, which drains events up to a
 * limit. For each event it switches tuning mode on CdcDesignCenter (start and stop events) or logs
 * it through HidDataLogger (all other events), then passes it to every listener. All state is
 * static, so every caller in the process shares the same queue and listener list.
 * notifyListenersDataUpdate signals listeners without touching the queue.
 */
package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HidDataLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDataQueue {
    
    /**
     * Raw-typed and unbounded; get casts each element to UserDataEvent, so anything placed here
     * directly must be a UserDataEvent.
     */
    public static LinkedBlockingQueue    lbqQueue = new LinkedBlockingQueue();      // queue of the data events
    /**
     * Copy-on-write list: each dispatch loop walks a snapshot, so a listener added or removed
     * during a pass takes effect on the next pass.
     */
    protected static final transient CopyOnWriteArrayList<UserDataEventListener> userDataListeners = new CopyOnWriteArrayList<UserDataEventListener>();
    
    /**
     * take blocks until an event is present; notifyListeners calls this only after isEmpty has
     * reported an event.
     */
    public static UserDataEvent get() throws InterruptedException { 
        return (UserDataEvent)lbqQueue.take(); 
    }
    
    /**
     * peek gives null only for an empty queue, because LinkedBlockingQueue refuses null elements.
     */
    public static boolean isEmpty() {
        if (lbqQueue.peek() == null)
            return true;
        return false;
    }

    /**
     * add cannot fail for capacity on this unbounded queue; a null event throws
     * NullPointerException.
     */
    public static void put(UserDataEvent udeUserData) { 
        lbqQueue.add(udeUserData); 
    }

    public static void clear() { 
        lbqQueue.clear(); 
    }

    public static void addListener(UserDataEventListener udeListener) {
        // Add and remove lock the list itself, so the check and the add happen as one step.
        List<UserDataEventListener> _userDataListener = userDataListeners;
        synchronized(_userDataListener) {
            if (!_userDataListener.contains(udeListener))
                _userDataListener.add(udeListener);
        }
    }
    
    public static void removeListener(UserDataEventListener udeListener) {
        List<UserDataEventListener> _userDataListener = userDataListeners;
        synchronized(_userDataListener) {
            if (_userDataListener.contains(udeListener))
                _userDataListener.remove(udeListener);
        }
    }

    /**
     * Returns true if any listener returned true for any event handled in this call; a limit of
     * zero or less handles nothing and returns false.
     */
    public static boolean notifyListeners(int maxEventsToProcess) { 
        boolean bDataStatus = false;
        int eventsProcessed = 0;

        // pull user data events out of queue and send them to listeners
        while(!isEmpty() && (eventsProcessed < maxEventsToProcess)) {
            try {
                UserDataEvent udeData = get();
                    if((udeData.eventType == UserDataEvent.START_EV)) { // start tuning
                            CdcDesignCenter.cdcinstance().setTuningMode(true);
                    }
                    else if((udeData.eventType == UserDataEvent.STOP_EV)) {  // stop tuning 
                            CdcDesignCenter.cdcinstance().setTuningMode(false);
                    }
                    else {
                            HidDataLogger.logData(udeData); // always log the data before processing
                            eventsProcessed++;
                    }
                    
                // Start and stop events also reach the listeners, after tuning mode has been
                // switched.
                List<UserDataEventListener> _userDataListener = Collections.synchronizedList(userDataListeners);
                synchronized(_userDataListener) {
                    for(UserDataEventListener udlListener : _userDataListener) {
                        if (udlListener.userDataEvent(udeData)) 
                            bDataStatus = true;
                    }
                }
            }
            catch (InterruptedException ex) {
                // An interrupt is logged, the thread keeps its interrupt status and processing stops.
                Logger.getLogger(UserDataQueue.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        return bDataStatus;
    }

    /**
     * Calls userDataUpdate on each listener in registration order, whether or not the queue holds
     * events.
     */
    public static void notifyListenersDataUpdate() {
        List<UserDataEventListener> _userDataListener = Collections.synchronizedList(userDataListeners);
        synchronized(_userDataListener) {
            for(UserDataEventListener udlListener : _userDataListener)
                udlListener.userDataUpdate();
        }
    }
}
