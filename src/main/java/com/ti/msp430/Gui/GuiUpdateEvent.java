package com.ti.msp430.Gui;

/**
 * A GUI change waiting in GuiUpdateQueue until the message loop hands it to the Swing thread.
 */
public class GuiUpdateEvent {

    /**
     * A null action is not refused here; it throws when run, and GuiUpdateQueue logs and skips it.
     */
    private final Runnable action;

    /**
     * Constructor
     * @param r the GUI change to run
     */
    public GuiUpdateEvent(Runnable r) {
        action = r;
    }

    /**
     * Run the GUI change; called by GuiUpdateQueue on the Swing thread
     */
    void run() {
        action.run();
    }
}
