/*
 * Polls a HidCommunicationManager in a loop on its own thread and hands each read, including null
 * or empty ones, to a DataReceivedActionListener. The loop runs until the volatile stop flag is
 * set from another thread. A read failure or interruption fires the listener's unable-to-read
 * event and ends the thread. The listener must be set before start, because run calls it without a
 * null check.
 */
package com.ti.msp430.HidManagement;

public class HidDataReceiveThread extends Thread {

    private final HidCommunicationManager hMan;
    private DataReceivedActionListener listener;
    private volatile boolean stop = false;
    private int sleepTimeAfterNoData = 0;

    public HidDataReceiveThread(HidCommunicationManager hMan) {
        this.hMan = hMan;
    }

    public DataReceivedActionListener getListener() {
        return listener;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setListener(DataReceivedActionListener listener) {
        this.listener = listener;
    }

    public void setSleepTime(int sleepTimeAfterNoData) {
        this.sleepTimeAfterNoData = sleepTimeAfterNoData;
    }

    @Override
    public void run() {
        while (!stop) {
            byte[] rB;
            try {
                rB = hMan.receiveByteData();
                // With a positive sleep time, an empty read pauses the loop for that many
                // milliseconds and is still delivered afterwards; zero means poll with no pause.
                if (sleepTimeAfterNoData > 0 && (rB == null || rB.length == 0))
                    sleep(sleepTimeAfterNoData);
            } catch (HidCommunicationManager.HidCommunicationException ex) {
                listener.fireUnableToReadEvent();
                return;
            } catch (InterruptedException ex) {
                listener.fireUnableToReadEvent();
                return;
            }
            listener.fireByteReceivedEvent(rB);
        }
    }
}
