package com.ti.msp430.captivate;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.BaseBeans.CustomizerDialog;
import com.ti.msp430.Common.Directory;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.DesignCenter.TabbedToolBar;
import com.ti.msp430.captivate.Cdc.CdcBatchFileCommandProcessor;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Starts the program for a test class as CdcDesignCenter.main does, in batch mode so that messages
 * go to the console, and drives it as its user does: toolbox buttons, wires drawn on the canvas,
 * customizers opened as a double-click opens them, batch files. The device folder is a copy of
 * DeviceConfig with a second device DEV2 whose oscillator runs at half the speed of DEV1's.
 */
final class DesignTestSupport {

    /**
     * Folder that receives every batch file. start() sets it.
     */
    private static File dir;
    /**
     * Counts the sensor() calls so that each sensor gets its own ypos. Being static, it keeps
     * counting across all test classes that use this class in one JVM.
     */
    private static int placed;

    private DesignTestSupport() {
    }

    static void start(File home, String design) throws Exception {
        dir = home;
        File devices = new File(home, "devices"), dev2 = new File(devices, "DEV2/device.xml");
        Directory.copy(new File("DeviceConfig"), devices);
        // DEV2 is a copy of DEV1 that differs only in its name and its caposc text. replaceAll
        // swaps the element's text up to the next tag.
        Directory.copy(new File(devices, "DEV1"), dev2.getParentFile());
        String xml = new String(Files.readAllBytes(dev2.toPath()), StandardCharsets.UTF_8);
        Files.write(dev2.toPath(), xml.replace("DEV1", "DEV2").replaceAll("<caposc>[^<]*", "<caposc>8000000 7350000 6550000 5600000")
                .getBytes(StandardCharsets.UTF_8));
        // Points the home folder at the temporary folder, so anything the program keeps there is
        // discarded after the class.
        System.setProperty("user.home", home.getPath());
        // Printed messages and formatted numbers then do not depend on the machine's locale.
        Locale.setDefault(Locale.ENGLISH);
        // The default look and feel stays when Nimbus is not installed.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if ("Nimbus".equals(info.getName())) {
                UIManager.setLookAndFeel(info.getClassName());
            }
        }
        Beans.setDesignTime(true);
        File batch = write(design);
        // The arguments must be set before StaticInfo.init() and CdcDesignCenter.init(), which run
        // in that order.
        StaticInfo.setArgs(new String[] { "-batch", batch.getPath(), "-device_dir", devices.getPath() });
        StaticInfo.init();
        new CdcDesignCenter().init();
        // Displayable (not shown), so that the canvas receives mouse events
        edt(() -> { DesignCenter.getFrame().pack(); return null; });
        // The first design runs on the calling thread. Later batches run on the event thread
        // through batch().
        new CdcBatchFileCommandProcessor().execute(batch);
    }

    private static File write(String commands) throws Exception {
        // Each batch gets a new file, so an earlier batch file is never overwritten.
        File f = File.createTempFile("batch", ".xml", dir);
        // A single <batch> root lets any number of commands be joined into one string.
        Files.write(f.toPath(), ("<batch>" + commands + "</batch>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs batch commands as the program runs a batch file. */
    static void batch(String commands) throws Exception {
        File f = write(commands);
        edt(() -> { new CdcBatchFileCommandProcessor().execute(f); return null; });
    }

    static String sensor(String type, String name, String mode, String elements, int tx, int rx) {
        // %1$s repeats the type in the closing tag. ypos is 20, 180, 340 and so on for the first,
        // second and third sensor.
        return String.format("<CREATE_%s><name>%s</name><cap_mode>%s</cap_mode><buttons>%s</buttons><tx>%d</tx><rx>%d</rx>"
                + "<xpos>300</xpos><ypos>%d</ypos></CREATE_%1$s>", type, name, mode, elements, tx, rx, 20 + 160 * placed++);
    }

    static String connect(String sensor, String electrode, String port) {
        // Every connection goes to the controller DEV1.
        return String.format("<CONNECT><sensor><obj>%s</obj><port>%s</port></sensor><controller><obj>DEV1</obj>"
                + "<port>%s</port></controller></CONNECT>", sensor, electrode, port);
    }

    /** Runs c on the event thread, then lets the events that it posted run too. */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        // The event queue runs in order, so this empty task runs only after the events that the
        // task posted.
        SwingUtilities.invokeAndWait(() -> { });
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so that JUnit sees the original assertion error or exception.
            // Callable throws only Exception, so any cause that is not an Error is an Exception.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** What the program prints while c runs. */
    static String printed(Callable<?> c) throws Exception {
        PrintStream out = System.out, err = System.err;
        // Both streams go to one buffer in the order printed. Auto-flush puts every println into
        // it at once.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        System.setErr(new PrintStream(b, true));
        try {
            c.call();
        } finally {
            // The streams are restored even when c throws.
            System.setOut(out);
            System.setErr(err);
        }
        return b.toString();
    }

    static BaseBean bean(String name) {
        for (BaseBean b : DcBeanWrapper.getDisplayedBeans()) {
            if (b.getName().equals(name)) {
                return b;
            }
        }
        // Null means no displayed bean has the name. With several matches, the first one is
        // returned.
        return null;
    }

    /** The bean placed last. */
    static BaseBean last() {
        List<BaseBean> beans = DcBeanWrapper.getDisplayedBeans();
        // Throws when no bean is displayed.
        return beans.get(beans.size() - 1);
    }

    /** Clicks a toolbox button. */
    static void toolbox(String tab, String button) throws Exception {
        edt(() -> {
            TabbedToolBar t = CdcDesignCenter.cdcinstance().getToolBar();
            click((Container) t.getComponentAt(t.indexOfTab(tab)), button);
            return null;
        });
    }

    /** The controller of the design, placed from the toolbox when there is none yet. */
    static Controller controller() throws Exception {
        for (BaseBean b : DcBeanWrapper.getDisplayedBeans()) {
            if (b instanceof Controller) {
                return (Controller) b;
            }
        }
        toolbox("Controllers", "Controller");
        // The search runs again after the click and returns only once a Controller is displayed.
        return controller();
    }

    /** Draws a wire on the canvas from an output pin of one bean to an input pin of another. */
    static void wire(BaseBean from, String output, BaseBean to, String input) throws Exception {
        edt(() -> {
            JComponent a = pin(from, output);
            // Events go to the output pin, so the point 2,2 inside the input pin is converted into
            // the output pin's coordinates.
            Point p = SwingUtilities.convertPoint(pin(to, input), 2, 2, a);
            a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
            a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, 0));
            // The release carries no modifiers because the button is already up.
            a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static JComponent pin(BaseBean bean, String name) {
        for (JComponent c : all(DcBeanWrapper.getWrapper(bean), JComponent.class)) {
            // Pins are found by tooltip, and the first one that matches wins.
            if (name.equals(c.getToolTipText())) {
                return c;
            }
        }
        throw new AssertionError("no pin " + name + " on " + bean.getName());
    }

    /** Opens the customizer of a bean as a double-click on the canvas does. */
    static BaseBeanCustomizer customize(BaseBean bean) throws Exception {
        return edt(() -> {
            BaseBeanCustomizer c = (BaseBeanCustomizer) Introspector.getBeanInfo(bean.getClass()).getBeanDescriptor()
                    .getCustomizerClass().getDeclaredConstructor().newInstance();
            c.setSiblingBeans(DcBeanWrapper.getDisplayedBeans());
            c.setObject(bean);
            new CustomizerDialog(DesignCenter.getFrame(), c, bean);
            return c;
        });
    }

    /** Presses the default button (OK, Close) of the window of c. */
    static void close(Component c) {
        ((JDialog) SwingUtilities.getRoot(c)).getRootPane().getDefaultButton().doClick();
    }

    /** Waits for a modal dialog that an action posted with invokeLater opened. */
    static JDialog dialog(String title) throws InterruptedException {
        // Checks 200 times at 50 ms intervals, so the wait lasts about 10 s before it fails.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Searches depth-first, a parent ahead of its children, so "first" in click, choose and
        // table means the first in this order.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static void click(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Chooses the item of the combo box that offers it (the first item ending so). */
    static void choose(Container root, String item) {
        for (JComboBox<?> b : all(root, JComboBox.class)) {
            for (int i = 0; i < b.getItemCount(); i++) {
                // The match is on the item's end and its String.valueOf text. The first combo box
                // in search order that has a match wins.
                if (String.valueOf(b.getItemAt(i)).endsWith(item)) {
                    b.setSelectedIndex(i);
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + item);
    }

    /** The table whose first column is headed so. */
    static JTable table(Container root, String firstColumn) {
        for (JTable t : all(root, JTable.class)) {
            // The column count check keeps getColumnName(0) from throwing on a table with no
            // columns.
            if (t.getColumnCount() > 0 && firstColumn.equals(t.getColumnName(0))) {
                return t;
            }
        }
        throw new AssertionError("no table " + firstColumn);
    }
}
