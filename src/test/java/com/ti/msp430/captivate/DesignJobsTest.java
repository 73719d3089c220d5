/*
 * Drives one running program, started once for the class, through the design jobs a user does in
 * the window: placing the controller and sensors, editing them in customizers, the Communications
 * settings and the help pages. The tests share that program, so beans, devices and connections
 * from one test stay for the others, and controller() reuses any controller already placed. Swing
 * work goes through edt, and each modal dialog is opened with invokeLater and found with dialog(),
 * since opening it on the event thread would block until it closed.
 */
package com.ti.msp430.captivate;

import static com.ti.msp430.captivate.DesignTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.IntegerField;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HtmlLocalLabel;
import com.ti.msp430.captivate.CdcBeans.ChannelBarPlotter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.SensorElementConfigDialog;
import com.ti.msp430.captivate.CdcBeans.SliderSensor;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.HidEvents.CdcHidInterface;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Design jobs as the user does them in the window: placing the controller and the sensors,
 * configuring sensors, the communication settings and the help pages.
 */
class DesignJobsTest {

    @TempDir
    static File home;

    @BeforeAll
    static void startProgram() throws Exception {
        // The starting design is a single mutual-capacitance button group Keys with 2 elements on
        // 1 TX and 2 RX electrodes.
        start(home, sensor("BUTTONGROUP", "Keys", "mutual", "2", 1, 2));
    }

    /** Place a controller and choose its device in the controller customizer. */
    @Test
    void controllerFromToolboxTakesTheDeviceChosenInItsCustomizer() throws Exception {
        Controller ctl = controller();
        assertEquals("DEV1", ctl.getDeviceName());
        assertEquals(16, ctl.getOutputEPs().size());
        // Wiring is made before the customizer opens, so the next check shows that opening it
        // leaves existing connections in place.
        batch(connect("Keys", "RX00", "CAP0.0"));
        BaseBeanCustomizer c = customize(ctl);
        assertEquals(1, ctl.getConnectionsForPort("CAP0.0").size(), "opening the customizer keeps the wiring");
        // choose picks the device item ending in DEV2 and close presses the dialog's default
        // button; the new device is expected to rename the controller too.
        edt(() -> { choose(c, "DEV2"); close(c); return null; });
        assertEquals("DEV2", ctl.getDeviceName());
        assertEquals("DEV2", ctl.getName());
    }

    /** Place each sensor type from the toolbox and rename one in its customizer. */
    @Test
    void everySensorTypeIsPlacedFromToolboxAndOneIsRenamed() throws Exception {
        BaseBean placed = null;
        // Each entry is the toolbox button text and, after the colon, the prefix of the class it
        // places, e.g. Slider:Slider expects SliderSensor; each placed bean is the last of the
        // displayed beans.
        for (String type : new String[] { "Button Group:ButtonGroup", "Proximity:Prox", "Slider:Slider", "TrackPad:TrackPad", "Wheel:Wheel" }) {
            toolbox("Sensors", type.split(":")[0]);
            placed = last();
            assertEquals(type.split(":")[1] + "Sensor", placed.getClass().getSimpleName());
        }
        BaseBean wheel = placed;
        BaseBeanCustomizer c = customize(wheel);
        // The first text field of the customizer is taken as the name field; the new name holds
        // after the dialog closes.
        edt(() -> { all(c, JTextField.class).get(0).setText("Dial"); close(c); return null; });
        assertEquals("Dial", wheel.getName());
    }

    /** Capacitive mode, element count, TX/RX configuration and TX/RX groups of a sensor. */
    @Test
    void sensorElementsAndTxRxGroupsAreConfiguredInCustomizer() throws Exception {
        toolbox("Sensors", "Slider");
        Sensor s = (SliderSensor) last();
        BaseBeanCustomizer c = customize(s);
        edt(() -> { choose(c, "SELF"); return null; });
        assertEquals(Sensor.CapMode.SELF, s.getCapMode());
        assertEquals(0, s.getElectrodes(Electrode.Direction.TX).size());
        // The element count goes to 6 before the layout is chosen, and TX 3 by RX 2 gives exactly
        // 6 places.
        edt(() -> {
            choose(c, "MUTUAL");
            all(c, JSpinner.class).get(0).setValue(6);
            choose(c, "TX:  3, RX:  2");
            return null;
        });
        assertEquals(6, s.getElements().size());
        assertEquals(3, s.getElectrodes(Electrode.Direction.TX).size());
        assertEquals(2, s.getElectrodes(Electrode.Direction.RX).size());
        // 5 input pins: one for each of the 3 TX and 2 RX electrodes.
        assertEquals(5, s.getInputEPs().size());

        // Groups: E05 goes to TX00/RX00, and E00 takes the place E05 had
        SwingUtilities.invokeLater(() -> click(c, "Configure Tx/Rx Groups"));
        // The Configure click was posted with invokeLater because the grouping dialog is modal;
        // dialog() polls up to 200 times, 50 ms apart, until it shows.
        JDialog groups = dialog("Sensor TX/RX grouping");
        edt(() -> { all(groups, JTable.class).get(0).setValueAt("E05", 1, 1); close(groups); return null; });
        edt(() -> { close(c); return null; });
        Element e0 = s.getElement("E00"), e5 = s.getElement("E05");
        // With 3 TX and 2 RX, E05 sat in the last place, TX02/RX01, which the swap leaves to E00.
        assertEquals("TX00/RX00", e5.getTx().getName() + "/" + e5.getRx().getName());
        assertEquals("TX02/RX01", e0.getTx().getName() + "/" + e0.getRx().getName());
    }

    /** Communications > Settings applies VID, PID and interface on OK; Reset restores the defaults. */
    @Test
    void commSettingsApplyOnOkAndResetRestoresDefaults() throws Exception {
        CdcHidInterface hid = CdcDesignCenter.cdcinstance().getHidInterface();
        JMenu comm = DesignCenter.getFrame().getJMenuBar().getMenu(2);
        JMenuItem settings = comm.getItem(comm.getItemCount() - 1);
        assertEquals("Settings", settings.getText());

        // Clicked through invokeLater because the Settings dialog is modal and would hold this
        // thread until closed.
        SwingUtilities.invokeLater(settings::doClick);
        JDialog d = dialog("Settings");
        edt(() -> {
            // The three integer fields are VID, PID and interface number in that order, as the
            // check after OK shows.
            List<IntegerField> f = all(d, IntegerField.class);
            f.get(0).setValue(1234);
            f.get(1).setValue(99);
            f.get(2).setValue(2);
            close(d);
            return null;
        });
        assertEquals("1234 99 2", hid.getVid() + " " + hid.getPid() + " " + hid.getInterfaceNum());

        SwingUtilities.invokeLater(settings::doClick);
        JDialog again = dialog("Settings");
        edt(() -> { click(again, "Reset"); close(again); return null; });
        assertEquals(hid.getDefaultVid() + " " + hid.getDefaultPid() + " " + hid.getDefaultInterfaceNum(),
                hid.getVid() + " " + hid.getPid() + " " + hid.getInterfaceNum());
    }

    /** The help labels and the scan time Help button open their pages. */
    @Test
    void helpLabelsAndButtonsOpenTheirPages() throws Exception {
        BaseBeanCustomizer ctl = customize(controller()), keys = customize(bean("Keys"));
        List<JComponent> links = new ArrayList<JComponent>(all(ctl, HtmlLocalLabel.class));
        links.addAll(all(keys, HtmlLocalLabel.class));
        assertEquals(8, links.size());
        for (AbstractButton b : all(ctl, AbstractButton.class)) {
            if (b.getText().equals("Help")) {
                links.add(b);
            }
        }
        for (JComponent link : links) {
            SwingUtilities.invokeLater(() -> {
                // Buttons open their page with doClick; help labels get a synthetic single left
                // click at (1,1), posted later because each page opens as a modal dialog.
                if (link instanceof AbstractButton) {
                    ((AbstractButton) link).doClick();
                } else {
                    link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
                }
            });
            // The Help button's page is titled Time Estimation Help, and a label's page takes the
            // label's tool tip as its title.
            JDialog page = dialog(link instanceof AbstractButton ? "Time Estimation Help" : link.getToolTipText());
            String text = edt(() -> {
                JEditorPane pane = all(page, JEditorPane.class).get(0);
                page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING));
                return pane.getDocument().getText(0, pane.getDocument().getLength()).trim();
            });
            // Empty text, or text beginning with Cannot read, means the page did not load; the
            // message names the link's tool tip.
            assertFalse(text.isEmpty() || text.startsWith("Cannot read"), link.getToolTipText() + ": " + text);
            // closing the page releases it
            assertFalse(page.isDisplayable());
        }
        assertEquals(9, links.size());
        edt(() -> { close(ctl); close(keys); return null; });
    }

    /**
     * The bar chart grids, the TX/RX groups of a sensor with a bare electrode or no
     * elements, and the connections tab once the controller is deleted.
     */
    @Test
    void controllerAndGroupsDialogsTakeUnusualDesigns() throws Exception {
        Controller ctl = controller();
        BaseBeanCustomizer c = customize(ctl);
        assertFalse(all(c, ChannelBarPlotter.class).get(0).getHorizontalGrid());

        // Six elements on TX 2 and RX 4; once E03 moves to TX01/RX02, RX03 has no element
        batch(sensor("BUTTONGROUP", "Pads", "mutual", "6", 2, 3) + sensor("BUTTONGROUP", "Bare", "self", "0", 0, 0));
        Sensor pads = (Sensor) bean("Pads");
        // A grouping dialog for Bare, a sensor of 0 elements, is built directly and then closed,
        // to show that it opens for a sensor with nothing to group.
        SwingUtilities.invokeLater(() -> new SensorElementConfigDialog((Sensor) bean("Bare")));
        edt(() -> { close(dialog("Sensor TX/RX grouping")); return null; });
        BaseBeanCustomizer sc = customize(pads);
        // The Pads layout switches to 2 TX by 4 RX, 8 places for its 6 elements, so some places
        // stay empty.
        edt(() -> { choose(sc, "TX:  2, RX:  4"); return null; });
        // Each pass reopens the grouping dialog and writes E03 into column 2 of row 3 and then row
        // 4; after both, E03 is expected at TX01/RX03.
        for (int row : new int[] { 3, 4 }) {
            SwingUtilities.invokeLater(() -> click(sc, "Configure Tx/Rx Groups"));
            JDialog groups = dialog("Sensor TX/RX grouping");
            edt(() -> { all(groups, JTable.class).get(0).setValueAt("E03", row, 2); close(groups); return null; });
        }
        edt(() -> { close(sc); return null; });
        assertEquals("TX01/RX03", pads.getElement("E03").getTx().getName() + "/" + pads.getElement("E03").getRx().getName());

        DcBeanWrapper w = DcBeanWrapper.getWrapper(ctl);
        edt(() -> {
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            // Every Delete item of the first three menus is clicked; the wrapper of the controller
            // must be gone afterwards.
            for (int i = 0; i < 3; i++) {
                all(DesignCenter.getFrame().getJMenuBar().getMenu(i).getPopupMenu(), JMenuItem.class).stream()
                        .filter(m -> "Delete".equals(m.getText())).forEach(JMenuItem::doClick);
            }
            assertEquals(null, DcBeanWrapper.getWrapper(ctl));
            // Clear is pressed twice on the customizer that stayed open for the deleted
            // controller; edt rethrows any exception, so the test passes only if neither press
            // throws.
            click(c, "Clear");
            click(c, "Clear");
            return null;
        });
        // A fresh customizer is opened on the deleted controller and Auto-Assign is pressed in it,
        // again with no assertion beyond running without an exception.
        BaseBeanCustomizer none = customize(ctl);
        edt(() -> { click(none, "Auto-Assign"); close(none); close(c); return null; });
    }
}
