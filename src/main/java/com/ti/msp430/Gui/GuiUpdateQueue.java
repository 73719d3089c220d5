package com.ti.msp430.Gui;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Static queue of GUI updates. Listeners put updates from any thread; the message loop calls
 * processAll, which runs them in order on the Swing thread.
 */
public final class GuiUpdateQueue {

    // static event queue
    private static final LinkedBlockingQueue<GuiUpdateEvent> lbqQueue = new LinkedBlockingQueue<GuiUpdateEvent>();

    private GuiUpdateQueue() {
    }

    /**
     * Add an update to the queue
     * @param e GuiUpdateEvent
     */
    public static void put(GuiUpdateEvent e) {
        // The queue is unbounded, so add never fails for lack of space and producers never block.
        lbqQueue.add(e);
    }

    /**
     * Run every queued update once, in order, on the Swing thread. Off the Swing thread the caller
     * waits until they have run.
     */
    public static void processAll() {
        // Nothing queued: returns at once without a round trip to the Swing thread.
        if (lbqQueue.isEmpty()) {
            return;
        }
        // Already on the Swing thread, the queue is drained directly, since invokeAndWait called
        // from that thread throws an Error.
        if (SwingUtilities.isEventDispatchThread()) {
            runQueued();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    runQueued();
                }
            });
        } catch (InterruptedException ex) {
            // The drain was already handed to the Swing thread and still runs; only the wait ends.
            Logger.getLogger(GuiUpdateQueue.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(GuiUpdateQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Take and run updates until the queue is empty; a failing update is logged and skipped
     */
    private static void runQueued() {
        GuiUpdateEvent ev;
        // poll never blocks, so updates put while draining run in this same pass, and the loop
        // ends only once the queue is empty.
        while ((ev = lbqQueue.poll()) != null) {
            try {
                ev.run();
            } catch (RuntimeException ex) {
                Logger.getLogger(GuiUpdateQueue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
