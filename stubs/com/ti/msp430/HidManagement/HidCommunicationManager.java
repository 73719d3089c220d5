package com.ti.msp430.HidManagement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native USB HID driver wrapper, which is not available here. It does not talk
 * to a USB device: it shows one board, VID 8263 / PID 2405 with interfaces 0 and 1, when the
 * system property hid.replay names a readable packet file, and no board otherwise.
 * <p>
 * Interface 0 returns the file's frames, one a call, about 20 ms apart, starting again at the top
 * after the last. A frame is a line of hex bytes separated by spaces, checksum included; blank
 * lines and lines starting with # are skipped. Interface 1 returns no data. Frames sent to the
 * board are printed to standard output.
 */
public class HidCommunicationManager {

    public static final String REPLAY_PROPERTY = "hid.replay";
    private static final int VID = 8263;
    private static final int PID = 2405;
    private static final String SERIAL = "REPLAY";
    private static final long FRAME_PERIOD_MS = 20;
    private static final long IDLE_WAIT_MS = 100;

    private List<byte[]> frames = new ArrayList<byte[]>();
    private int next;
    private int interfaceNum;
    private boolean connected;
    private long lastFrameTime;

    public static class HidCommunicationException extends Exception {
        private static final long serialVersionUID = 1L;

        public HidCommunicationException(String msg) {
            super(msg);
        }

        public HidCommunicationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    public HidCommunicationManager() {
    }

    private static File replayFile() {
        String name = System.getProperty(REPLAY_PROPERTY);
        if (name == null || name.isEmpty()) {
            return null;
        }
        File f = new File(name);
        return f.isFile() && f.canRead() ? f : null;
    }

    private static boolean present(int vid, int pid) {
        return vid == VID && pid == PID && replayFile() != null;
    }

    public String[] getSerialsForVidPid(int vid, int pid) {
        return present(vid, pid) ? new String[] { SERIAL, SERIAL } : new String[0];
    }

    public int[] getInterfacesForVidPid(int vid, int pid) {
        return present(vid, pid) ? new int[] { 0, 1 } : new int[0];
    }

    public synchronized void connectDevice(int vid, int pid, String serial, int interfaceNum)
            throws HidCommunicationException {
        File file = replayFile();
        if (!present(vid, pid) || !SERIAL.equals(serial) || (interfaceNum != 0 && interfaceNum != 1)) {
            throw new HidCommunicationException("No such HID device");
        }
        List<byte[]> read = new ArrayList<byte[]>();
        if (interfaceNum == 0) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] hex = line.split("\\s+");
                    byte[] frame = new byte[hex.length];
                    for (int i = 0; i < hex.length; i++) {
                        frame[i] = (byte) Integer.parseInt(hex[i], 16);
                    }
                    read.add(frame);
                }
            } catch (IOException | NumberFormatException e) {
                throw new HidCommunicationException("Cannot read " + file, e);
            }
        }
        this.frames = read;
        this.next = 0;
        this.interfaceNum = interfaceNum;
        this.connected = true;
        this.lastFrameTime = System.currentTimeMillis();
    }

    public synchronized void disconnectDevice() {
        connected = false;
        notifyAll();
    }

    public synchronized void sendData(byte[] data) throws HidCommunicationException {
        if (!connected) {
            throw new HidCommunicationException("HID device not connected");
        }
        StringBuilder sb = new StringBuilder("HID out (interface " + interfaceNum + "):");
        for (byte b : data) {
            sb.append(String.format(" %02x", b & 0xFF));
        }
        System.out.println(sb);
    }

    /**
     * Waits for the next frame; returns an empty array when there is none, or at once after
     * disconnectDevice().
     */
    public synchronized byte[] receiveByteData() throws HidCommunicationException {
        if (!connected) {
            return new byte[0];
        }
        long due = frames.isEmpty() ? System.currentTimeMillis() + IDLE_WAIT_MS
                : lastFrameTime + FRAME_PERIOD_MS;
        try {
            for (long wait = due - System.currentTimeMillis(); connected && wait > 0;
                    wait = due - System.currentTimeMillis()) {
                wait(wait);
            }
        } catch (InterruptedException e) {
            throw new HidCommunicationException("Read interrupted", e);
        }
        if (!connected || frames.isEmpty()) {
            return new byte[0];
        }
        lastFrameTime = System.currentTimeMillis();
        byte[] frame = frames.get(next);
        next = (next + 1) % frames.size();
        return frame.clone();
    }
}
