package com.ti.msp430.captivate;

import static com.ti.msp430.captivate.DesignTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.DataView.TimeCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connecting electrodes to controller ports, in the window and by batch, and what follows the
 * connections: the time cycles and the scan time estimate.
 */
class ConnectionJobsTest {

    @TempDir
    static File home;

    @BeforeAll
    static void startProgram() throws Exception {
        // The program starts once for the whole class, so wiring left by one test is still there
        // in the next. Tests that need a known state clear it first.
        start(home, sensor("BUTTONGROUP", "Keys", "mutual", "4", 1, 4) + sensor("SLIDER", "Sld", "self", "4", 0, 4));
    }

    private static int row(JTable t, String value) {
        for (int r = 0; r < t.getRowCount(); r++) {
            if (value.equals(t.getValueAt(r, 0))) {
                return r;
            }
        }
        // A missing row fails the test with the value in the message instead of returning -1.
        throw new AssertionError(value);
    }

    private static String cycles(Controller ctl) {
        List<String> cycles = new ArrayList<String>();
        for (TimeCycle tc : ctl.getTimeCycles()) {
            cycles.add(tc.getName() + ":" + tc.getChannels().size());
        }
        return cycles.toString();
    }

    private static String cell(BaseBeanCustomizer c, String port, String sensor) {
        JTable t = table(c, "Port");
        // String.valueOf turns an empty cell into "null" instead of throwing.
        return String.valueOf(t.getValueAt(row(t, port), t.getColumn(sensor).getModelIndex()));
    }

    /** Wiring on the canvas, the Configure Connections table and batch CONNECT. */
    @Test
    void electrodesAreConnectedOnCanvasInTableAndByBatch() throws Exception {
        Controller ctl = controller();
        Sensor sld = (Sensor) bean("Sld");
        // Clears connections left by the other tests so the count below starts from zero.
        edt(() -> { ctl.deleteConnections(); return null; });
        wire(ctl, "CAP0.0", sld, "RX00");
        // RX00 is already on CAP0.0, so this second wire is not kept. The count and the CAP0.0
        // cell below show the first wiring stays.
        wire(ctl, "CAP2.0", sld, "RX00");
        assertEquals(1, ctl.getConnections().size(), "an electrode takes one port");
        batch(connect("Sld", "RX01", "CAP1.0"));
        BaseBeanCustomizer c = customize(ctl);
        assertEquals("RX00", cell(c, "CAP0.0", "Sld"));
        edt(() -> {
            JTable t = table(c, "Port");
            // Editing the cell connects RX02 to CAP2.0, the same as wiring on the canvas.
            t.setValueAt("RX02", row(t, "CAP2.0"), t.getColumn("Sld").getModelIndex());
            return null;
        });
        assertEquals("RX02", cell(c, "CAP2.0", "Sld"), "the table shows the new connection");
        edt(() -> { close(c); return null; });
        // All three routes, canvas, batch and table, must end as connections on the controller.
        for (String[] e : new String[][] { { "RX00", "CAP0.0" }, { "RX01", "CAP1.0" }, { "RX02", "CAP2.0" } }) {
            assertEquals(e[1], ctl.getElectrodePort(sld.getElectrode(e[0])).getName());
        }
    }

    /** Clear, Auto-Assign and the error list behind the status button. */
    @Test
    void clearAutoAssignAndStatusErrorList() throws Exception {
        Controller ctl = controller();
        BaseBeanCustomizer c = customize(ctl);
        // printed captures what the Errors button writes out. Clear leaves every electrode
        // unconnected.
        String errors = printed(() -> edt(() -> { click(c, "Clear"); click(c, "Errors"); return null; }));
        assertTrue(errors.contains("Sensor Keys, Electrode TX00 is unconnected."), errors);
        assertTrue(ctl.getConnections().isEmpty());

        String none = printed(() -> edt(() -> { click(c, "Auto-Assign"); click(c, "OK"); return null; }));
        assertTrue(none.contains("No errors!"), none);
        // Nine is every electrode of both sensors with one port each.
        assertEquals(9, ctl.getConnections().size());
        edt(() -> { close(c); return null; });
    }

    /** The time cycles follow the connections; the scan time estimate uses the device's oscillator. */
    @Test
    void timeCyclesFollowConnectionsAndScanTimeUsesDeviceOscillator() throws Exception {
        Controller ctl = controller();
        BaseBeanCustomizer c = customize(ctl);
        // DEV2 is chosen first so the scan time estimate below uses its oscillator.
        edt(() -> { choose(c, "DEV2"); return null; });
        batch(connect("Keys", "TX00", "CAP0.1") + connect("Keys", "RX00", "CAP0.0") + connect("Keys", "RX01", "CAP1.0")
                + connect("Keys", "RX02", "CAP2.0"));
        // The transmitter and three receivers on CAP0, CAP1 and CAP2 fit into one cycle.
        assertEquals("[Keys_C00:3]", cycles(ctl));
        batch(connect("Keys", "RX03", "CAP1.1"));
        // CAP1.1 shares CAP1 with RX01's CAP1.0, and here it gets a second cycle of its own.
        assertEquals("[Keys_C00:3, Keys_C01:1]", cycles(ctl));
        // The Time Cycles table beside the ports: the element each port measures in each cycle, under
        // headers with the cycle names that leave its rows in line with the ports
        JTable ports = table(c, "Port"), timeCycles = all(c, JTable.class).get(1);
        // Equal header heights keep the rows of the two tables in line.
        assertEquals(ports.getTableHeader().getPreferredSize().height, timeCycles.getTableHeader().getPreferredSize().height);
        assertEquals("E01 E03 TX", timeCycles.getValueAt(row(ports, "CAP1.0"), 0) + " "
                + timeCycles.getValueAt(row(ports, "CAP1.1"), 1) + " " + timeCycles.getValueAt(row(ports, "CAP0.1"), 1));

        String legend = edt(() -> {
            JTabbedPane tabs = all(c, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab("Scan Time Estimate"));
            for (AbstractButton b : all(c, JCheckBox.class)) {
                if (b.getText().startsWith("Keys")) {
                    return b.getText();
                }
            }
            return null;
        });
        // 2 cycles of (2 phases x 100 conversions + 320 settling) clocks at DEV2's 8 MHz; the default
        // (and DEV1's) 16 MHz would give 0.065ms
        assertEquals("Keys  0.130ms", legend);
        edt(() -> { close(c); return null; });
    }
}
