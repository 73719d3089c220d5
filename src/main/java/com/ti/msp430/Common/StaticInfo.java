package com.ti.msp430.Common;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Program-wide information: the command-line arguments and their tagged values, the debug level
 * and the reporting of errors, warnings and notes. A message goes to a dialog while a program window
 * is shown, and to the console in batch or headless runs.
 */
public final class StaticInfo {

    private static final String DEFAULT_VERSION = "1.0";
    private static String[] args = new String[0];
    /**
     * Volatile because it is read from any thread without a lock.
     */
    private static volatile int debug = 0;
    private static String version = DEFAULT_VERSION;

    private StaticInfo() {
    }

    public static void setArgs(String[] a) {
        // Copied, so later changes to the caller's array have no effect.
        args = (a == null) ? new String[0] : a.clone();
    }

    /**
     * Reads the debug level from "-debug N" and the version from the jar manifest.
     */
    public static void init() {
        String s = getTaggedValue("-debug");
        // A missing tag gives "", which keeps level 0.
        if (!s.isEmpty()) {
            try {
                debug = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                error("Illegal debug level: " + s);
            }
        }
        String v = StaticInfo.class.getPackage().getImplementationVersion();
        // The manifest version is absent when not running from a jar, and the default is used.
        version = (v == null) ? DEFAULT_VERSION : v;
    }

    /**
     * @return the argument that follows the first one equal to tag, or "" when there is none
     */
    public static String getTaggedValue(String tag) {
        // Stops before the last argument, so a tag given last has no value. For example, "-debug
        // 2" gives "2", but a trailing "-debug" gives "".
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(tag)) {
                return args[i + 1];
            }
        }
        return "";
    }

    public static boolean isBatchMode() {
        // "-batch" needs a following argument. A trailing "-batch" does not turn batch mode on.
        return !getTaggedValue("-batch").isEmpty();
    }

    public static int getDebug() {
        return debug;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Prints msg when level is at or below the debug level; level 0 always prints.
     */
    public static synchronized void debug(String msg, int level) {
        if (level <= debug) {
            System.out.println(msg);
        }
    }

    public static void error(String msg) {
        error(null, msg);
    }

    public static void error(Component parent, String msg) {
        report(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void warning(String msg) {
        report(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public static void info(Component parent, String msg) {
        report(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    private static void report(Component parent, String msg, String title, int type) {
        // Without a shown window a dialog would have no place to appear, so the message goes to
        // the console.
        if (isBatchMode() || GraphicsEnvironment.isHeadless() || !windowShown()) {
            System.err.println(title.toUpperCase() + ": " + msg);
            return;
        }
        if (parent == null) {
            // May still be null when no window of this program is active. JOptionPane then uses
            // its default frame.
            parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        }
        JOptionPane.showMessageDialog(parent, msg, title, type);
    }

    private static boolean windowShown() {
        for (Window w : Frame.getFrames()) {
            // Only a frame actually showing counts; hidden or disposed frames do not.
            if (w.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
