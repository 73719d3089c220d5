/*
 * Connects to one HID device by vendor and product ID, starts a HidDataReceiveThread that feeds
 * reads back into this object as its listener, and measures how fast non-empty packets arrive.
 * connect runs openConnection, which picks the device and interface and opens them through the
 * shared HidCommunicationManager; it then resets the rate counters and starts the thread.
 * isConnected is true only while that thread is alive. disconnect closes the device, then stops
 * and joins the thread. Subclasses override the two listener callbacks to act on data; the base
 * receive callback only measures the rate.
 */
package com.ti.msp430.HidManagement;

import com.ti.msp430.Common.StaticInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HidInterface implements DataReceivedActionListener {
    /**
     * These defaults are public and non-final, and instance fields copy them at construction, so
     * changing them affects only instances created afterwards.
     */
    public static int DEFAULT_VID = 8263;
    public static int DEFAULT_PID = 2405;
    public static int DEFAULT_INTERFACE = 0;

    protected HidCommunicationManager hMan;
    protected HidDataReceiveThread readThread;
    protected int vid = DEFAULT_VID;
    protected int pid = DEFAULT_PID;
    protected int interfaceNum = DEFAULT_INTERFACE;
    /**
     * Number of packets in one rate measurement window; rate is recomputed once every sampleSize
     * packets.
     */
    protected long sampleSize = 5000;
    protected long startTime;
    protected long packets;
    protected double rate;

    public HidCommunicationManager getHidCommunicationManager() {
        return hMan;
    }

    public int getDefaultInterfaceNum() {
        return DEFAULT_INTERFACE;
    }

    public int getInterfaceNum() {
        return interfaceNum;
    }

    public void setInterfaceNum(int interfaceNum) {
        this.interfaceNum = interfaceNum;
    }

    public int getDefaultVid() {
        return DEFAULT_VID;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    public int getDefaultPid() {
        return DEFAULT_PID;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public HidInterface () {
        hMan = new HidCommunicationManager();
        readThread = null;
    }

    /**
     * Read thread liveness stands for connection state, so once a read error ends the thread this
     * returns false and closeConnection does not call disconnectDevice.
     */
    public boolean isConnected () {
        if (readThread != null)
            return readThread.isAlive();
        return false;
    }

    protected boolean openConnection() {
        String[] serials = hMan.getSerialsForVidPid(vid, pid);
        int[] interfaces = hMan.getInterfacesForVidPid(vid, pid);
        if (serials == null || serials.length == 0) {
            StaticInfo.error("No connected HID devices");
            return false;
        }

        // All entries must share one serial, so several interfaces of one physical device pass.
        // For example, serials {A, A} continue, while {A, B} return false.
        String serial = serials[0];
        for (int i = 1; i < serials.length; i++) {
            String s = serials[i];
            if (!s.equals(serial)){
                StaticInfo.error("More that one HID device with the same VID/PID detected. Only one device may be conntected.");
                return false;
            }
        }
        int interfaceCount = 0;
        // interfaces is read at the same positions as serials. An entry of -1 overrides the
        // requested interface, sets interfaceNum to -1 and ends counting. Otherwise exactly one
        // entry must equal interfaceNum: interfaces {0, 1} with interfaceNum 0 count 1, and {0, 0}
        // count 2 and fail.
        for(int i = 0; i < serials.length; i++) {
            if (interfaces[i] == -1) {
                // Use empty  interface if present
                interfaceCount = 1;
                interfaceNum = -1;
                break;
                }
            if (interfaces[i] == interfaceNum) {
                interfaceCount++;
            }
        }
        if (interfaceCount == 0) {
            StaticInfo.error("No matching HID interfaces found");
            return  false;
        }
        if (interfaceCount > 1) {
            StaticInfo.error("Multiple matching HID interfaces found");
            return  false;
        }

        try {
            hMan.connectDevice(vid, pid, serial, interfaceNum);
        } catch (HidCommunicationManager.HidCommunicationException e) {
            StaticInfo.error("HID device detected, but could not connect to it");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected boolean closeConnection () {
        if (isConnected ()) {
            hMan.disconnectDevice();
        }
        if (readThread != null) {
            // The thread checks stop only between reads, so join waits for any read in progress.
            // An interrupted join returns false and leaves readThread set.
            readThread.setStop(true);
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            readThread = null;
        }
        return true;
    }

    protected boolean startThread() {
        readThread = new HidDataReceiveThread(hMan);
        readThread.setListener(this);
        readThread.start();
        // This reads thread liveness right after start, so a thread that already exited on a
        // failed first read makes this return false.
        if (isConnected ()) {
            StaticInfo.debug(String.format("Connected to HID device Vid: %d Pid %d Interface %d", vid, pid, interfaceNum), 0);
        }
        return isConnected();
    }

    public boolean connect() {
        if (!openConnection())
            return false;
        // Clearing packets makes the next received packet start a new timing window; rate goes
        // back to 0 until that window completes.
        rate = 0;
        packets = 0;
        return startThread();
    }

    public boolean disconnect () {
        boolean ret = closeConnection();
        // Logged whether or not closing succeeded.
        StaticInfo.debug(String.format("Disconnected from HID device Vid: %d Pid %d Interface %d", vid, pid, interfaceNum), 0);
        return ret;
    }

    public void sendData(byte[] data) {
        // Null data, or data sent while the read thread is not running, is dropped without notice.
        // Send failures are logged, not thrown.
        if (data != null && isConnected()) {
            try {
                hMan.sendData(data);
            } catch (HidCommunicationManager.HidCommunicationException ex) {
                Logger.getLogger(HidInterface.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    @Override
    public void fireByteReceivedEvent(byte[] data) {
        // Subclasses receive null and empty reads from the thread; this base version counts every
        // other read toward the packet receive rate.
        if (data == null || data.length == 0) return;
        measureRate();
        // override in subclass if you want to do something meaningful with this
    }

    @Override
    public void fireUnableToReadEvent() {
        // override in subclass if you want to do something meaningful with this
    }

    /**
     * Starts the clock on the first packet of a window and, at the sampleSize-th packet, turns
     * elapsed nanoseconds into packets per second. For example, 5000 packets over 2,500,000,000 ns
     * give 5000 / 2.5 = 2000/sec. Resetting packets to 0 makes the next packet restart the clock.
     */
    private void measureRate() {
        if (packets == 0)
            startTime = System.nanoTime();

        packets++;
        if (packets >= sampleSize){
            long elapsed = System.nanoTime() - startTime;
            rate = sampleSize / ((double) elapsed/1E9);
            StaticInfo.debug(String.format("%d packets received in %d ns, rate = %.2f/sec",
                    packets, elapsed, rate), 1);
            packets = 0;
        }
    }

    /**
     * Returns the rate of the last completed window. It stays 0 after connect until sampleSize
     * non-empty packets have arrived.
     */
    public double getPacketReceiveRate() {
        return rate;
    }
}
