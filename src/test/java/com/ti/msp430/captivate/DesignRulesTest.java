/*
 * Checks that the program refuses forbidden design changes, on the canvas, by batch and in a
 * customizer, and that a batch keeps running past a failed command. One program with the sensors
 * Keys and Sld serves all tests, so the connection tests first delete every connection of the
 * controller and count from zero.
 */
package com.ti.msp430.captivate;

import static com.ti.msp430.captivate.DesignTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.BaseBeanCustomizer;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.WheelSensor;

import java.io.File;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the design jobs rest on: what is refused, and that a batch goes on after a bad command.
 */
class DesignRulesTest {

    @TempDir
    static File home;

    @BeforeAll
    static void startProgram() throws Exception {
        // Keys is mutual with 2 elements on 1 TX and 2 RX; Sld is self-capacitance with 4 elements
        // on 4 RX and no TX.
        start(home, sensor("BUTTONGROUP", "Keys", "mutual", "2", 1, 2) + sensor("SLIDER", "Sld", "self", "4", 0, 4));
    }

    /** A port of a self-capacitance sensor is not shared, and a pin that is no touch port takes no electrode. */
    @Test
    void illegalConnectionIsRefusedOnCanvasAndByBatch() throws Exception {
        Controller ctl = controller();
        edt(() -> { ctl.deleteConnections(); return null; });
        // Only this first wire is expected to stay; the two later attempts on CAP0.0 and the VCC
        // wire are all refused, leaving 1 connection, Sld's.
        wire(ctl, "CAP0.0", bean("Sld"), "RX00");
        wire(ctl, "CAP0.0", bean("Keys"), "RX00");
        batch(connect("Keys", "RX01", "CAP0.0"));
        wire(ctl, "VCC", bean("Keys"), "TX00");
        assertEquals(1, ctl.getConnections().size());
        assertEquals(bean("Sld"), ctl.getConnectionsForPort("CAP0.0").iterator().next().getTargetBean());
    }

    @Test
    void lockedConfigurationRefusesNewConnections() throws Exception {
        Controller ctl = controller();
        edt(() -> { ctl.deleteConnections(); return null; });
        // The unlock sits in finally so a failed assertion cannot leave the shared program locked
        // for the other tests.
        batch("<LOCK_CONFIGURATION><value>true</value></LOCK_CONFIGURATION>");
        try {
            wire(ctl, "CAP1.0", bean("Keys"), "RX00");
            batch(connect("Keys", "RX01", "CAP2.0"));
            assertTrue(ctl.getConnections().isEmpty());
        } finally {
            batch("<LOCK_CONFIGURATION><value>false</value></LOCK_CONFIGURATION>");
        }
        wire(ctl, "CAP1.0", bean("Keys"), "RX00");
        assertEquals(1, ctl.getConnections().size());
    }

    @Test
    void emptyOrDuplicateNameIsRefused() throws Exception {
        toolbox("Sensors", "Button Group");
        BaseBean b = last();
        String name = b.getName();
        BaseBeanCustomizer c = customize(b);
        JTextField field = all(c, JTextField.class).get(0);
        // Each setText is checked at once without closing the customizer; Keys is taken by the
        // existing sensor and an empty name is refused, so the old name stays.
        edt(() -> { field.setText("Keys"); return null; });
        assertEquals(name, b.getName());
        edt(() -> { field.setText(""); return null; });
        assertEquals(name, b.getName());
        edt(() -> { field.setText("Pad"); close(c); return null; });
        assertEquals("Pad", b.getName());
    }

    @Test
    void batchCommandWithBadValueIsReportedAndTheBatchGoesOn() throws Exception {
        // The element count many is no number, so CREATE_SLIDER fails; printed captures the report
        // from both output streams, and Dial after it is still created.
        String out = printed(() -> { batch(sensor("SLIDER", "Bad", "self", "many", 0, 4) + sensor("WHEEL", "Dial", "self", "4", 0, 4)); return null; });
        assertTrue(out.contains("Batch command CREATE_SLIDER failed"), out);
        assertNull(bean("Bad"));
        assertTrue(bean("Dial") instanceof WheelSensor);
    }
}
