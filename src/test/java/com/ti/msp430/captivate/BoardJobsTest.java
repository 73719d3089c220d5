/*
 * Drives the captivate program end to end from the test thread. One copy of the program is started
 * for the whole class, its printed output is copied into a buffer, and each test connects through
 * a replay file before working the window, customizers and dialogs as a user would. Swing state is
 * changed only through invokeAndWait or invokeLater, while checks poll the window list and
 * component trees until they hold or 15 seconds pass. Private widgets and plotted points are read
 * by reflection, and outgoing reports are checked by searching the buffer for the hex of the
 * expected frame. After each test the board is disconnected and leftover dialogs are closed, so
 * tests share the program but not a connection.
 */
package com.ti.msp430.captivate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.NumericField;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.Cdc.CdcBatchFileCommandProcessor;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.CdcBeans.ChannelBarPlotter;
import com.ti.msp430.captivate.CdcBeans.ChannelOscilloscopePlotter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.ControllerCustomizer;
import com.ti.msp430.captivate.CdcBeans.DeltaSurfacePlotter;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.SensorFaultFlagDisplay;
import com.ti.msp430.captivate.CdcBeans.TrackpadTouchPlotter;
import com.ti.msp430.captivate.CdcBeans.UserDataOscilloscopePlotter;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.HidEvents.TrackpadDataQueue;
import com.ti.msp430.captivate.SNR.SnrPanel;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that talk to the board, driven from the window against the board stand-in: the program
 * is started as its main does, a batch file builds the design, and each test connects with a
 * replay file of the frames below. The design holds a sensor ZZ with an unconnected element, so
 * every Connect first warns about it.
 */
class BoardJobsTest {

    /**
     * Static, so the same temporary directory exists before start runs and is shared by every
     * test; start makes it the program's user.home.
     */
    @TempDir
    static File home;
    /** Everything printed to standard output and error. */
    private static final StringBuffer out = new StringBuffer();
    /**
     * The running program's design center, taken once in start after the window shows; every test
     * acts through it.
     */
    private static CdcDesignCenter cdc;

    // Sensor ids by name order: BTN1 0, PRX1 1, SLD1 2, TKP1 3, WHL1 4, ZZ 5. SLD1 E01 stays at 780.
    private static final String[] FRAMES = {
        frame(1, 0, 0, 0x01, 0x10, 0, 800, 700),                            // BTN1 E00 touch
        frame(1, 1, 0, 0x01, 0, 0, 800, 785),                               // PRX1 E00 prox
        frame(1, 2, 0, 0x03, 0x10, 0, 800, 700, 800, 780, 800, 800),        // SLD1 E00 touch, E01 prox
        frame(1, 2, 0, 0x02, 0, 0, 800, 798, 800, 780, 800, 800),           // SLD1 E00 released
        frame(1, 2, 0, 0x02, 0, 0, 800, 803, 800, 780, 800, 800),           // SLD1 E00 released
        frame(1, 3, 0, 0x01, 0x10, 0, 600, 680, 600, 602),                  // TKP1 E00 touch
        frame(1, 4, 0, 0, 0, 0, 800, 790, 800, 800, 800, 801),              // WHL1
        frame(0, 0, 0, 0, 0x05), frame(0, 1, 0, 0, 0x04),                   // BTN1 button 0, PRX1 prox
        frame(0, 2, 250, 0, 0x15), frame(0, 3, 0, 0, 0x05),                 // SLD1 250 + negative touch
        frame(0, 4, 100, 0, 0x45),                                          // WHL1 100 + max count error
        frame(2, 3, 0, 9, 200, 300),                                        // TKP1 X 200 Y 300, swipe right
        frame(0x10, 3, 100, 500, 900),                                      // user data 100 500 900
        frame(0x82, 0, 0xFF, 0xFF, 0xFF, 50, 0),                            // reply: controller int = 50
        frame(0x8B, 0, 2, 0xFF, 0xFF, 1, 0),                                // reply: SLD1 bool = 1
        frame(0x93, 0, 2, 0, 1, 15, 0),                                     // reply: SLD1 element E01 = 15
        frame(0xBC, 0, 2, 0, 0x02, 5, 0),                                   // reply: SLD1 noise immunity E02 = 5
    };

    /**
     * Hex text of a frame with its checksum. The values after the header of element (1), sensor
     * (0), trackpad (2) and user data (0x10) frames are 16-bit, written low byte first.
     */
    private static String frame(int... b) {
        // words is the index from which values are widened to two bytes: 6 for element frames, 4
        // for trackpad, 2 for sensor and user data, and b.length (no widening) for any other type,
        // such as the tuning requests and replies. For example, frame(1, 0, 0, 0x01, 0x10, 0, 800,
        // 700) keeps the first six values as bytes and writes 800 as 20 03 and 700 as bc 02.
        int words = (b[0] == 1) ? 6 : (b[0] == 2) ? 4 : (b[0] == 0 || b[0] == 0x10) ? 2 : b.length;
        List<Integer> bytes = new ArrayList<Integer>();
        for (int i = 0; i < b.length; i++) {
            bytes.add(b[i] & 0xFF);
            // The high byte is added for each value at or past words, except that a sensor frame
            // (type 0) widens only index 2. So frame(0, 2, 250, 0, 0x15) becomes 00 02 fa 00 00
            // 15, with 250 as fa 00 and the last two values as single bytes.
            if (i >= words && !(b[0] == 0 && i > 2)) {
                bytes.add(b[i] >> 8);
            }
        }
        // The checksum is the plain sum of the written bytes, appended low byte first. For the
        // sensor frame above, 0 + 2 + 250 + 0 + 0 + 21 = 273 = 0x111, giving 11 01; the high byte
        // stays one byte only while the sum is below 65536.
        int sum = bytes.stream().mapToInt(Integer::intValue).sum();
        bytes.add(sum & 0xFF);
        bytes.add(sum >> 8);
        return hex(bytes.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Writes each value as two lower-case hex digits preceded by a space, then drops the leading
     * space, giving text such as 82 01 ff ff ff 33 00 b3 03.
     */
    private static String hex(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int x : bytes) {
            sb.append(String.format(" %02x", x));
        }
        return sb.substring(1);
    }

    /**
     * Builds one CREATE_<type> command of the batch file. rx is n divided by tx, with tx 0 counted
     * as 1, so self-mode sensors get rx = n and TKP1 (n 2, tx 1) gets rx 2; %1$s reuses the type
     * for the closing tag.
     */
    private static String sensor(String type, String name, String mode, int n, int tx, int x, int y) {
        return String.format("<CREATE_%s><name>%s</name><cap_mode>%s</cap_mode><buttons>%d</buttons><tx>%d</tx><rx>%d</rx>"
                + "<xpos>%d</xpos><ypos>%d</ypos></CREATE_%1$s>", type, name, mode, n, tx, n / Math.max(tx, 1), x, y);
    }

    @BeforeAll
    static void start() throws Exception {
        // Points user.home at the temporary directory before the program starts, so whatever it
        // keeps under the home directory starts out empty.
        System.setProperty("user.home", home.getPath());
        PrintStream console = System.out;
        // Copies each byte printed to standard output and error into out and still passes it on to
        // the console; autoflush is on so println output reaches out at once.
        PrintStream copy = new PrintStream(new OutputStream() {
            public void write(int c) {
                out.append((char) c);
                console.write(c);
            }
        }, true);
        System.setOut(copy);
        System.setErr(copy);
        // main runs on its own daemon thread so start can go on polling for the window, and so the
        // still-running program does not keep the JVM alive after the tests.
        Thread main = new Thread(() -> CdcDesignCenter.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // The frame must be showing before its instance and the batch processor are used.
        waitFor("window", () -> DesignCenter.getFrame() != null && DesignCenter.getFrame().isShowing());
        cdc = CdcDesignCenter.cdcinstance();
        File batch = new File(home, "design.xml");
        Files.writeString(batch.toPath(), "<batch><CREATE_CONTROLLER><name>C</name><device>DEV1</device><xpos>500</xpos>"
                + "<ypos>200</ypos></CREATE_CONTROLLER>" + sensor("BUTTONGROUP", "BTN1", "self", 1, 0, 20, 20)
                + sensor("PROXIMITY", "PRX1", "self", 1, 0, 20, 130) + sensor("SLIDER", "SLD1", "self", 3, 0, 20, 240)
                + sensor("WHEEL", "WHL1", "self", 3, 0, 250, 140) + sensor("TRACKPAD", "TKP1", "mutual", 2, 1, 250, 300)
                + "<AUTOCONNECT/>" + sensor("BUTTONGROUP", "ZZ", "self", 2, 0, 250, 20) + "<CONNECT><sensor><obj>ZZ</obj>"
                + "<port>RX00</port></sensor><controller><obj>C</obj><port>CAP3.0</port></controller></CONNECT></batch>");
        // The batch runs on the Swing thread, and invokeAndWait blocks until it is done, so the
        // controller's channels can be checked right after.
        edt(() -> new CdcBatchFileCommandProcessor().execute(batch));
        // Connecting ZZ recalculated the time cycles, which adding ZZ had cleared: one channel per
        // element of the other sensors, none for ZZ, whose second element is unconnected.
        assertEquals(11, Controller.instance().getChannels().size());
    }

    /** Windows are closed after the message loop has dealt with the last frames. */
    @AfterEach
    void disconnectAndCloseWindows() throws Exception {
        // Disconnects even when a test failed before disconnecting itself, so the next test's
        // Connect starts from a closed link.
        edt(cdc::HidDisconnect);
        Thread.sleep(300);
        // Any dialog still open, such as a customizer or options window, is dismissed with its OK
        // button so the next test's window searches cannot find it.
        edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .forEach(w -> button(w, "OK").doClick()));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; the assert fails the test with the given description once 15 seconds
        // have passed.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }

    private static void edt(Runnable r) throws Exception {
        // Runs r on the Swing event thread and waits for it, so the caller sees its effects; an
        // exception in r reaches the caller wrapped in an InvocationTargetException and fails the
        // test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for a shown option pane, answers it with its first option (OK) and returns its text. */
    private static String answerDialog() throws Exception {
        // One-element arrays let the lambdas hand back what they found. anyMatch stops at the
        // first window holding a JOptionPane, so pane[0] is left holding that window's pane.
        JOptionPane[] pane = new JOptionPane[1];
        waitFor("a dialog", () -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && (pane[0] = find(w, JOptionPane.class, p -> true)) != null));
        Object[] options = pane[0].getOptions();
        // A dialog made from a JOptionPane closes once the pane's value is set, as when its button
        // is pressed; panes with no custom options get OK_OPTION.
        edt(() -> pane[0].setValue(options != null ? options[0] : Integer.valueOf(JOptionPane.OK_OPTION)));
        return String.valueOf(pane[0].getMessage());
    }

    /** Waits for a shown option pane and closes its window with the window's close button. */
    private static void closeDialog() throws Exception {
        // window[0] is overwritten for each showing window tested; anyMatch stops at the first one
        // holding a JOptionPane, which is the one that gets closed.
        Window[] window = new Window[1];
        waitFor("a dialog", () -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && find((Container) (window[0] = w), JOptionPane.class) != null));
        // WINDOW_CLOSING is what the title-bar close button sends, so the program sees the dialog
        // dismissed rather than answered.
        edt(() -> window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSING)));
    }

    /** Communications › Connect with a replay file of the frames; returns the first dialog's text. */
    private static String connect(String... frames) throws Exception {
        File replay = new File(home, "frames.txt");
        // Each frame goes on its own line after a leading # line; the file is rewritten on each
        // call, so every connect replays only the frames passed to it.
        Files.writeString(replay.toPath(), "# frames written by the test\n" + String.join("\n", frames));
        // The program's HID layer is pointed at this file through the hid.replay system property;
        // the no-board case clears it again.
        System.setProperty("hid.replay", replay.getPath());
        // Queued with invokeLater rather than invokeAndWait, which would wait on the dialog that
        // answerDialog, running on this same thread, has to answer.
        SwingUtilities.invokeLater(() -> cdc.HidConnect());
        return answerDialog();
    }

    private static void connectWithFrames() throws Exception {
        // The first dialog of every Connect is the warning about ZZ's unconnected element;
        // answering it lets the connect go on until tuning mode is on.
        assertTrue(connect(FRAMES).contains("unconnected sensor elements"));
        waitFor("tuning mode", cdc::isTuningMode);
    }

    private static <T> T find(Container root, Class<T> type, Predicate<T> p) {
        // Searches depth-first: each child is tested before its own children, and the first match
        // in component order is returned, or null when none matches.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            T t = (c instanceof Container) ? find((Container) c, type, p) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static <T> T find(Container root, Class<T> type) {
        return find(root, type, c -> true);
    }

    private static AbstractButton button(Container root, String text) {
        // Matches the button text exactly and returns null when no button has it.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Texts of the labels, text fields and table cells under root. */
    private static List<String> texts(Container root) {
        List<String> texts = new ArrayList<String>();
        // Collects depth-first and also looks inside labels, text components and tables, since
        // each is a Container. Every table cell is added as String.valueOf of its value, trimmed,
        // so a null cell value gives the text null.
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel) {
                texts.add(((JLabel) c).getText());
            } else if (c instanceof JTextComponent) {
                texts.add(((JTextComponent) c).getText());
            } else if (c instanceof JTable) {
                JTable t = (JTable) c;
                for (int r = 0; r < t.getRowCount(); r++) {
                    for (int col = 0; col < t.getColumnCount(); col++) {
                        texts.add(String.valueOf(t.getValueAt(r, col)).trim());
                    }
                }
            }
            if (c instanceof Container) {
                texts.addAll(texts((Container) c));
            }
        }
        return texts;
    }

    private static Sensor sensor(String name) {
        // Looks the sensor up by name in the controller's sensors.
        return Controller.instance().getSensors().get(name);
    }

    /** Double-clicks the bean on the canvas and returns the customizer window that opens. */
    private static JDialog open(BaseBean bean) throws Exception {
        DcBeanWrapper w = DcBeanWrapper.getWrapper(bean);
        // Sends a synthetic two-click MOUSE_CLICKED at the wrapper's centre straight to it, as a
        // double-click on the canvas would; the customizer is then found by its title, the bean's
        // name.
        edt(() -> w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                w.getWidth() / 2, w.getHeight() / 2, 2, false, MouseEvent.BUTTON1)));
        return window(bean.getName());
    }

    private static JDialog window(String title) throws InterruptedException {
        JDialog[] dialog = new JDialog[1];
        // dialog[0] is set for each showing JDialog tested, and anyMatch stops at the first whose
        // title equals title, so that dialog is the one returned.
        waitFor(title, () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
                && w instanceof JDialog && title.equals((dialog[0] = (JDialog) w).getTitle())));
        return dialog[0];
    }

    private static void selectTab(Container root, String title) throws Exception {
        // Picks the first tabbed pane under root that has a tab with this title; the selection is
        // made on the Swing thread and waited for.
        JTabbedPane tabs = find(root, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
        edt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
    }

    /** A field that the program keeps private (widgets, plotted values); static fields of a class o. */
    private static Object field(Object o, String name) {
        // getDeclaredField sees only the fields one class declares, so the loop walks up from o's
        // class (or from o itself when o is a Class) through each superclass.
        for (Class<?> c = (o instanceof Class) ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Static fields are read with a null target, and instance fields from o.
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class up to Object declares the name.
        throw new IllegalArgumentException(name);
    }

    /** Whether the plotter holds a point of the signal at y. */
    private static boolean plotted(GenericPlotter plotter, String signal, double y) {
        // Reaches two private levels down, to the plotter's inner plot and its list of data sets,
        // and indexes the list by the signal's data set number from the legend.
        List<?> sets = (List<?>) field(field(plotter, "plotter"), "sets");
        // The list is locked for the scan, so code that updates it under the same lock cannot
        // change it midway.
        synchronized (sets) {
            Object set = sets.get(plotter.getLegend().getSignal(signal).getDataSet());
            // Compares y exactly, which suits the whole-number values the frames carry.
            return ((Collection<?>) field(set, "points")).stream().anyMatch(p -> ((PlotPoint) p).getYValue() == y);
        }
    }

    private static Color color(Object icon) {
        Icon i = (Icon) icon;
        // Paints the icon into an image of its own size and reads the colour of the centre pixel,
        // which is how the LED and flag icons are compared.
        BufferedImage image = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        i.paintIcon(null, image.getGraphics(), 0, 0);
        return new Color(image.getRGB(i.getIconWidth() / 2, i.getIconHeight() / 2));
    }

    /** Whether the program sent the tuning frame with this body (checksum added). */
    private static boolean sent(int... body) {
        // frame adds the checksum. sent(0x82, 0, 0xFF, 0xFF, 0xFF, 33, 0) therefore looks for 82
        // 00 ff ff ff 21 00 a0 03 after the printed prefix for interface 0, since 130 + 765 + 33 =
        // 928 = 0x3A0.
        return out.toString().contains("HID out (interface 0): " + frame(body));
    }

    private static int sentCount() {
        // Gives one more than the number of HID out lines printed so far while text follows the
        // last one; it is only compared with an earlier call, so the offset cancels.
        return out.toString().split("HID out").length;
    }

    private static String status() {
        // The status text is the label that the frame's BorderLayout holds in its SOUTH position.
        return ((JLabel) ((BorderLayout) DesignCenter.getFrame().getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.SOUTH)).getText();
    }

    private static boolean connectEnabled() {
        // The first item of the frame's menu at index 2, which connect's description calls
        // Communications › Connect.
        return DesignCenter.getFrame().getJMenuBar().getMenu(2).getItem(0).isEnabled();
    }

    /** The lines of the project's log file whose name starts with prefix (none while absent). */
    private static List<String> log(String prefix) {
        // Lists the project directory for names starting with prefix. Lines are returned only when
        // exactly one file matches, so the logging test's polls keep waiting until the file
        // exists.
        File[] files = new File(cdc.getProjectPath()).listFiles((d, n) -> n.startsWith(prefix));
        try {
            return (files.length == 1) ? Files.readAllLines(files[0].toPath()) : List.of();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tests -------------------------------------------------------------------------------

    @Test
    void connectOpensBothInterfacesSendsTheModeAndEntersTuningModeOrReportsNoBoard() throws Exception {
        // Replays FRAMES under the default UART interface.
        connectWithFrames();
        // The text HB MODE PACKET UART goes out on interface 1 as its ASCII bytes, hex-encoded by
        // hex.
        assertTrue(out.toString().contains("HID out (interface 1): " + hex("HB MODE PACKET UART".chars().toArray())));
        // The status bar must read HID connected and the Connect item must be disabled.
        waitFor("status", () -> "HID connected".equals(status()) && !connectEnabled());
        edt(cdc::HidDisconnect);
        waitFor("tuning mode off", () -> !cdc.isTuningMode() && "HID disconnected".equals(status()) && connectEnabled());

        // Under BULK_I2C the mode text ends in I2C instead of UART.
        Controller.instance().setCommunicationInterface(Controller.CommunicationInterface.BULK_I2C);
        connectWithFrames();
        // Set back to UART at once, before the check, so later tests connect with the default even
        // if the check fails.
        Controller.instance().setCommunicationInterface(Controller.CommunicationInterface.UART);
        assertTrue(out.toString().contains("HID out (interface 1): " + hex("HB MODE PACKET I2C".chars().toArray())));
        edt(cdc::HidDisconnect);
        waitFor("tuning mode off", () -> !cdc.isTuningMode());

        // No board, then the board under another VID (as set in Communications › Settings): one
        // report each, and nothing is opened or sent.
        int sent = sentCount();
        // With the replay property cleared there is no board: the first dialog is the ZZ warning
        // and the second the no-device report.
        System.clearProperty("hid.replay");
        SwingUtilities.invokeLater(() -> cdc.HidConnect());
        answerDialog();
        assertEquals("No connected HID devices", answerDialog());
        // The replay file is set again, but the interface now looks for another VID, so again only
        // the ZZ warning and the report appear.
        cdc.getHidInterface().setVid(8264);
        connect(FRAMES);
        assertEquals("No connected HID devices", answerDialog());
        // The VID is put back before the checks, so a failing check does not leave it changed for
        // later tests.
        edt(() -> cdc.getHidInterface().setVid(8263));
        assertFalse(cdc.isHidConnected() || cdc.isTuningMode());
        // Neither failed attempt printed a HID out line.
        assertEquals(sent, sentCount());
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && find(w, JOptionPane.class) != null));
    }

    @Test
    void elementDataShowsInTheChartsPlotAndTable() throws Exception {
        connectWithFrames();
        JDialog controller = open(Controller.instance());
        selectTab(controller, "Channel Bar Chart");
        ChannelBarPlotter bars = find(controller, ChannelBarPlotter.class);
        // 780 is SLD1 E01's count and 680 is TKP1 E00's, so the controller's chart holds channels
        // from both sensors.
        waitFor("controller bar chart", () -> plotted(bars, "Count", 780) && plotted(bars, "Count", 680));
        selectTab(controller, "Channel Table");
        // 80 is the difference between TKP1 E00's 600 and 680.
        waitFor("controller table", () -> texts(controller).containsAll(List.of("TKP1", "680", "80")));
        edt(() -> button(controller, "OK").doClick());

        JDialog slider = open(sensor("SLD1"));
        selectTab(slider, "Channel Bar Chart");
        ChannelBarPlotter sensorBars = find(slider, ChannelBarPlotter.class);
        // SLD1's chart shows E01's count 780 and its delta 20 (800 - 780), but not TKP1's 680.
        waitFor("sensor bar chart", () -> plotted(sensorBars, "Count", 780) && plotted(sensorBars, "Delta", 20));
        assertFalse(plotted(sensorBars, "Count", 680));
        selectTab(slider, "Channel Oscilloscope Plot");
        ChannelOscilloscopePlotter scope = find(slider, ChannelOscilloscopePlotter.class);
        // 803 is the count in the last SLD1 frame, so the oscilloscope has taken in every SLD1
        // frame.
        waitFor("oscilloscope", () -> plotted(scope, "E01 Count", 780) && plotted(scope, "E00 Count", 803));
        selectTab(slider, "Channel Table");
        waitFor("sensor table", () -> texts(slider).containsAll(List.of("E01", "780", "20")));
        // The channel table, told apart by having more than 8 columns, lists SLD1's three
        // elements, one per row.
        assertEquals(3, find(slider, JTable.class, t -> t.getColumnCount() > 8).getRowCount());
    }

    @Test
    void positionsShowOnTheCanvasAndInTheCustomizers() throws Exception {
        connectWithFrames();
        // Each sensor is checked first on its canvas icon, then in its customizer window.
        for (boolean customizer : new boolean[] { false, true }) {
            for (String name : new String[] { "BTN1", "PRX1", "SLD1", "WHL1", "TKP1" }) {
                Container view = customizer ? open(sensor(name)) : DcBeanWrapper.getWrapper(sensor(name));
                waitFor(name + (customizer ? " customizer" : " icon"), () -> {
                    List<String> texts = texts(view);
                    switch (name) {
                    case "BTN1":
                        // BTN1's button 0 LED is the label with an icon and the text 0; it must
                        // show green.
                        JLabel led = find(view, JLabel.class, l -> l.getIcon() != null && "0".equals(l.getText()));
                        return led != null && Color.GREEN.equals(color(led.getIcon()));
                    case "PRX1":
                        return texts.contains("Prox");
                    case "SLD1":
                        // SLD1's position 250 shows both as text and as the slider's value.
                        return texts.contains("250") && find(view, JSlider.class, s -> s.getValue() == 250) != null;
                    case "WHL1":
                        return texts.contains("100");
                    default:
                        // TKP1's trackpad frame gives X 200, Y 300 and gesture 9, shown as Swipe
                        // Right.
                        return texts.containsAll(List.of("200", "300", "Swipe Right"));
                    }
                });
                // The customizer is closed with OK so the next open finds a new window by its
                // title.
                if (customizer) {
                    edt(() -> button(view, "OK").doClick());
                }
            }
        }
    }

    @Test
    void trackpadTabsPlotDeltasAndTouchesAndTakePlotOptions() throws Exception {
        connectWithFrames();
        JDialog trackpad = open(sensor("TKP1"));
        selectTab(trackpad, "Delta Surface Plot");
        DeltaSurfacePlotter surface = find(trackpad, DeltaSurfacePlotter.class);
        // delta holds one row of two values: TKP1 E00's 680 - 600 = 80 and E01's 602 - 600 = 2.
        waitFor("delta surface", () -> Arrays.deepEquals(new int[][] { { 80, 2 } }, (int[][]) field(surface, "delta")));
        selectTab(trackpad, "Trackpad Touch Plot");
        TrackpadTouchPlotter touches = find(trackpad, TrackpadTouchPlotter.class);
        waitFor("touch plot", () -> plotted(touches, "Touch", 300) && texts(touches).contains("Swipe Right"));

        // Queued with invokeLater because the click opens the options window, which is then found
        // by its title.
        SwingUtilities.invokeLater(button(touches, "Options")::doClick);
        JDialog options = window("Plot Display Options");
        // Puts 600 into the X maximum field and applies it; the touch plot's X range must take it.
        edt(() -> {
            ((NumericField) field(options, "xMax")).setValue(600);
            button(options, "Apply").doClick();
        });
        waitFor("new X range", () -> touches.getXMax() == 600);
        edt(() -> button(options, "Close").doClick());
    }

    @Test
    void trackpadPlotsRebuiltInTuningModeTakeOverTheData() throws Exception {
        connectWithFrames();
        JDialog trackpad = open(sensor("TKP1"));
        selectTab(trackpad, "Channel Oscilloscope Plot");
        List<Object> old = List.of(find(trackpad, DeltaSurfacePlotter.class), find(trackpad, TrackpadTouchPlotter.class),
                find(trackpad, ChannelOscilloscopePlotter.class));
        // beanChanged on the wrapper while in tuning mode makes the customizer rebuild its
        // trackpad plots, so the new plotters are looked up afterwards.
        edt(() -> DcBeanWrapper.getWrapper(sensor("TKP1")).beanChanged(0));
        DeltaSurfacePlotter surface = find(trackpad, DeltaSurfacePlotter.class);
        TrackpadTouchPlotter touches = find(trackpad, TrackpadTouchPlotter.class);
        ChannelOscilloscopePlotter scope = find(trackpad, ChannelOscilloscopePlotter.class);
        waitFor("new plots", () -> Arrays.deepEquals(new int[][] { { 80, 2 } }, (int[][]) field(surface, "delta"))
                && plotted(touches, "Touch", 300) && plotted(scope, "E00 Count", 680));
        // The data queues keep their listeners in static lists, read through the class itself.
        List<Object> listeners = new ArrayList<Object>((List<?>) field(ElementDataQueue.class, "elementDataListeners"));
        listeners.addAll((List<?>) field(TrackpadDataQueue.class, "trackpadDataListeners"));
        // None of the replaced plotters is still a listener, so data goes only to the new ones.
        assertFalse(old.stream().anyMatch(listeners::contains));
    }

    @Test
    void errorFlagsLatchAndClear() throws Exception {
        connectWithFrames();
        JDialog slider = open(sensor("SLD1"));
        SensorFaultFlagDisplay flags = find(slider, SensorFaultFlagDisplay.class);
        // SLD1's sensor frame carries flags 0x15, which latch negative touch; its max count icon
        // stays grey.
        waitFor("negative touch flag", () -> Color.RED.equals(color(field(flags, "negativeTouchIcon"))));
        assertEquals(Color.LIGHT_GRAY, color(field(flags, "maxErrorCountIcon")));
        // WHL1's flags 0x45 set the max count error flag but not negative touch.
        assertTrue(sensor("WHL1").isMaxCountErrorFlag() && !sensor("WHL1").isNegativeTouchDetectFlag());
        // Disconnected first, so no replayed frame can set the flags again after they are cleared.
        edt(cdc::HidDisconnect);
        // Clear Flags must turn the icon grey and reset the sensor's flag.
        edt(() -> button(flags, "Clear Flags").doClick());
        assertEquals(Color.LIGHT_GRAY, color(field(flags, "negativeTouchIcon")));
        assertFalse(sensor("SLD1").isNegativeTouchDetectFlag());
    }

    @Test
    void userDataTabPlotsTheUserDataFramesWhileShown() throws Exception {
        connectWithFrames();
        JDialog controller = open(Controller.instance());
        UserDataOscilloscopePlotter plot = find(controller, UserDataOscilloscopePlotter.class);
        // Half a second of replayed frames while the User Data tab is hidden must leave the plot
        // empty.
        Thread.sleep(500);
        assertFalse(plotted(plot, "000", 100));
        // Once the tab is shown, the user data values 100, 500 and 900 go to signals 000, 001 and
        // 002.
        selectTab(controller, "User Data");
        waitFor("user data", () -> plotted(plot, "000", 100) && plotted(plot, "001", 500) && plotted(plot, "002", 900));
    }

    @Test
    void tuningParametersAreReadUpdatedFromRepliesAndWritten() throws Exception {
        connectWithFrames();
        // int (controller): read request, reply 50, written 51 (the bytes of a written value)
        JDialog controller = open(Controller.instance());
        selectTab(controller, "Controller");
        JSpinner rate = (JSpinner) field(Controller.instance().getParameter("Active_Mode_Scan_Rate_ms"), "valueSpinner");
        // The read request for Active_Mode_Scan_Rate_ms has second byte 0; the replayed 0x82 reply
        // sets the spinner to 50.
        waitFor("read and reply", () -> sent(0x82, 0, 0xFF, 0xFF, 0xFF, 33, 0) && Integer.valueOf(50).equals(rate.getValue()));
        edt(() -> rate.setValue(51));
        // Setting 51 sends a write with second byte 1 and 51 as 0x33; its checksum is 130 + 1 +
        // 765 + 51 = 947 = 0x3B3, written b3 03.
        assertTrue(out.toString().contains("HID out (interface 0): 82 01 ff ff ff 33 00 b3 03"));
        edt(() -> button(controller, "OK").doClick());

        // bool (sensor) and noise-immunity element: the reply selects the element it is for
        JDialog slider = open(sensor("SLD1"));
        selectTab(slider, "Conversion Control");
        // The widgets are private to each TuningParam and are read by reflection.
        JCheckBox modulation = (JCheckBox) field(sensor("SLD1").getParameter("Modulation_Enable"), "valueButton");
        TuningParam offset = sensor("SLD1").getParameter("Calibration_Offset");
        JSpinner offsetValue = (JSpinner) field(offset, "valueSpinner");
        // Both reads go out for SLD1 (id 2); the replies tick Modulation_Enable, select element 2
        // in the offset's element box and set its value to 5.
        waitFor("reads and replies", () -> sent(0x8B, 0, 2, 0xFF, 0xFF, 0, 0) && sent(0xBC, 0, 2, 0, 0x02, 0, 0)
                && modulation.isSelected() && ((JComboBox<?>) field(offset, "elementComboBox")).getSelectedIndex() == 2
                && Integer.valueOf(5).equals(offsetValue.getValue()));
        // Unticking sends 0 and the spinner sends 6, both as writes, the offset for element 2.
        edt(() -> {
            modulation.doClick();
            offsetValue.setValue(6);
        });
        assertTrue(sent(0x8B, 1, 2, 0xFF, 0xFF, 0, 0) && sent(0xBC, 1, 2, 0, 0x02, 6, 0));
        // the shared element and frequency boxes hold each noise-immunity param once
        for (String box : List.of("elementComboBox", "freqComboBox")) {
            assertEquals(1, Arrays.stream(((JComboBox<?>) field(offset, box)).getActionListeners()).filter(l -> l == offset).count());
        }
        // element
        selectTab(slider, "Thresholds");
        // This is the read for SLD1 E01's touch threshold; the 0x93 reply sets E01's threshold to
        // 15.
        waitFor("read and reply", () -> sent(0x93, 0, 2, 0, 1, 10, 0)
                && sensor("SLD1").getElements().get("E01").getTouchThreshold() == 15);
        edt(() -> ((JSpinner) field(sensor("SLD1").getParameter("Touch_Threshold"), "valueSpinner")).setValue(16));
        // The edit is written for E01, the element the reply selected.
        assertTrue(sent(0x93, 1, 2, 0, 1, 16, 0));
        // command
        selectTab(slider, "Filters");
        edt(() -> button(slider, "Recalibrate").doClick());
        // Recalibrate is a command frame with 0xFF in its last four bytes.
        assertTrue(sent(0xBD, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF));
        edt(() -> button(slider, "OK").doClick());

        // element, no reply: after the read pass an edit goes to the element that the box shows
        JDialog wheel = open(sensor("WHL1"));
        selectTab(wheel, "Thresholds");
        // No WHL1 replies are replayed; a split length of 4 means three reads for WHL1 (id 4), one
        // per element.
        waitFor("read pass", () -> out.toString().split("interface 0\\): 93 00 04").length == 4);
        edt(() -> ((JSpinner) field(sensor("WHL1").getParameter("Touch_Threshold"), "valueSpinner")).setValue(11));
        // 11 reaches only E00, while E02 keeps 10.
        assertEquals(List.of(11, 10), List.of(sensor("WHL1").getElements().get("E00").getTouchThreshold(),
                sensor("WHL1").getElements().get("E02").getTouchThreshold()));
    }

    @Test
    void snrMeasuresTouchedAndReleasedSamplesAndWritesItsCsv() throws Exception {
        connectWithFrames();
        JDialog slider = open(sensor("SLD1"));
        selectTab(slider, "SNR");
        SnrPanel snr = find(slider, SnrPanel.class);
        // Three samples are taken in each phase, and the results are exported to the CSV
        // automatically.
        edt(() -> {
            ((JSpinner) field(snr, "sampleSize")).setValue(3);
            ((JCheckBox) field(snr, "autoExport")).setSelected(true);
        });
        // Queued with invokeLater, since Measure SNR waits on the touch and release dialogs
        // answered below.
        SwingUtilities.invokeLater(button(snr, "Measure SNR")::doClick);
        assertTrue(answerDialog().startsWith("Touch the element"));
        assertTrue(answerDialog().startsWith("Release the element"));
        // E00 touched 700, released 798 and 803, LTA 800, gain 100: signal 100/700 - 100/800
        waitFor("results", () -> out.toString().contains("SNR calculation complete"));
        // The shown results are rounded; the signal works out to 0.142857 - 0.125 = 0.017857,
        // shown as 1.79%.
        assertEquals("57.0", ((JTextComponent) field(snr, "snrResult")).getText());
        assertEquals("1.79%", ((JTextComponent) field(snr, "signalResult")).getText());
        assertEquals("0.03%", ((JTextComponent) field(snr, "noiseResult")).getText());
        // Inactivity_Timeout set to 8000 for the run, then back to 32
        assertTrue(sent(0x84, 1, 0xFF, 0xFF, 0xFF, 0x40, 0x1F) && sent(0x84, 1, 0xFF, 0xFF, 0xFF, 32, 0));
        // The export goes to snrData.csv in the project directory.
        List<String> csv = Files.readAllLines(new File(cdc.getProjectPath(), "snrData.csv").toPath());
        assertEquals(7, csv.size());
        // Row 1 holds E00's touched count 700, its LTA 800 and the signal 1.79.
        assertTrue(csv.get(1).contains(",SLD1,E00,700,800,1.79,"));
    }

    @Test
    void snrRunThatIsStoppedEndsAndRestoresItsParameters() throws Exception {
        connectWithFrames();
        JDialog slider = open(sensor("SLD1"));
        selectTab(slider, "SNR");
        SnrPanel snr = find(slider, SnrPanel.class);
        JSpinner size = (JSpinner) field(snr, "sampleSize");
        // The spinner's text field, where a typed value is checked on commit.
        JFormattedTextField sizeText = ((JSpinner.DefaultEditor) size.getEditor()).getTextField();
        edt(() -> {
            // commitEdit refuses 0 with a ParseException, so the spinner keeps its value; 1 is
            // then set directly.
            sizeText.setText("0");
            assertThrows(ParseException.class, sizeText::commitEdit);
            size.setValue(1);
            ((JCheckBox) field(snr, "autoExport")).setSelected(true);
        });
        AbstractButton measure = button(snr, "Measure SNR");
        // Closing the start dialog aborts; closing the release dialog cancels and closes the CSV
        SwingUtilities.invokeLater(measure::doClick);
        // Closing the touch dialog with the window's close button aborts the run, which enables
        // the sample size spinner again.
        closeDialog();
        edt(() -> assertTrue(size.isEnabled()));
        SwingUtilities.invokeLater(measure::doClick);
        answerDialog();
        // The touch dialog is answered and the release dialog closed, which cancels the run and
        // closes the CSV stream.
        closeDialog();
        edt(() -> assertTrue(size.isEnabled() && field(snr, "snrDataStream") == null));
        // Leaving the tab ends the run, so OK in its release dialog no longer goes on
        int from = out.length();
        SwingUtilities.invokeLater(measure::doClick);
        answerDialog();
        // Waits until the progress slider shows one touched sample.
        waitFor("a touched sample", () -> ((JSlider) field(snr, "progressSlider")).getValue() == 1);
        // Switching away and back ends the run; the release dialog still appears and is answered,
        // but a second later no completion has been printed.
        selectTab(slider, "Channel Table");
        selectTab(slider, "SNR");
        answerDialog();
        Thread.sleep(1000);
        assertFalse(out.substring(from).contains("SNR calculation complete"));
        // A CSV file that cannot be opened ends the run before the parameters are changed
        File csv = new File(cdc.getProjectPath(), "snrData.csv");
        // A directory named snrData.csv takes the CSV's place, so the file cannot be opened for
        // writing.
        assertTrue((!csv.exists() || csv.delete()) && csv.mkdir());
        from = out.length();
        SwingUtilities.invokeLater(measure::doClick);
        answerDialog();
        answerDialog();
        edt(() -> csv.delete());
        // No Inactivity_Timeout write of 8000 (0x1F40, sent low byte first as 40 1f) was printed
        // after this run began.
        assertFalse(out.substring(from).contains(frame(0x84, 1, 0xFF, 0xFF, 0xFF, 0x40, 0x1F)));
    }

    @Test
    void dataLoggingWritesTheFourCsvFiles() throws Exception {
        connectWithFrames();
        JDialog controller = open(Controller.instance());
        // logButton is the controller customizer's private checkbox that starts and stops logging.
        JCheckBox logging = (JCheckBox) field(find(controller, ControllerCustomizer.class), "logButton");
        edt(logging::doClick);
        // More than one line in each file, and over 40 in the element log, shows that the replayed
        // frames were logged.
        waitFor("logged frames", () -> log("userDataLog").size() > 1 && log("trackpadDataLog").size() > 1
                && log("elementDataLog").size() > 40);
        // Logging is stopped before the files are read for their contents.
        edt(logging::doClick);
        assertTrue(log("sensorDataLog").stream().anyMatch(l -> l.endsWith(",SLD1,250")));
        assertTrue(log("userDataLog").get(1).endsWith(",100,500,900,"));
        assertTrue(log("trackpadDataLog").get(1).endsWith(",TKP1,9,200,300"));
        // time, channel, sensor, element, LTA, count, prox, touch, touch and prox thresholds: both
        // thresholds follow the LTA (800), not the count
        List<String> slider = log("elementDataLog").stream().filter(l -> l.contains(",SLD1,E00,")).toList();
        assertTrue(slider.stream().anyMatch(l -> l.endsWith(",SLD1,E00,800,700,1,1,738,790")));
        // Every SLD1 E00 row, whatever its count (700, 798 or 803), ends with the same 738 and
        // 790.
        assertTrue(slider.stream().allMatch(l -> l.endsWith(",738,790")));

        // a log file that cannot be opened is reported and ends the recording
        File missing = new File(home, "missing/log.csv");
        // The first file can be created in home, while the other three sit under a directory that
        // does not exist; startRecording is queued because it reports the failure in a dialog.
        SwingUtilities.invokeLater(() -> HidDataLogger.startRecording(new File(home, "log.csv"), missing, missing, missing));
        assertTrue(answerDialog().startsWith("Cannot record data"));
        // The failure leaves the program not recording; stopRecording is then called regardless.
        assertFalse(cdc.isRecording());
        edt(cdc::stopRecording);
    }
}
