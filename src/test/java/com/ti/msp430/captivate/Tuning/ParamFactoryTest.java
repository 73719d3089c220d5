/*
 * Loads the controller and the slider, wheel and trackpad beans from the shipped SensorConfig
 * files and checks that named parameters come out as the tuning parameter kinds and ranges the
 * code relies on. It then gathers every parameter of these beans and checks their cmd codes, since
 * tuning replies are matched to parameters by cmd alone.
 */
package com.ti.msp430.captivate.Tuning;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.SliderSensor;
import com.ti.msp430.captivate.CdcBeans.TrackPadSensor;
import com.ti.msp430.captivate.CdcBeans.WheelSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Builds the shipped SensorConfig files (read from the working directory, the repository root)
 * through the beans that load them.
 */
class ParamFactoryTest {

    @Test
    void shippedFilesGiveTheParameterKindsTheCodeNeeds() {
        // The instance is not kept, so only its constructor's effects matter, and it runs before
        // the beans are built.
        new CdcDesignCenter();
        Controller controller = new Controller();
        SliderSensor slider = new SliderSensor();
        WheelSensor wheel = new WheelSensor();
        TrackPadSensor trackPad = new TrackPadSensor();

        assertTrue(controller.getParameter("Element_Data_Transmit_Enable") instanceof BoolTuningParam);
        assertTrue(controller.isSensorDataEnable());
        assertTrue(controller.getParameter("Inactivity_Timeout").getMaxVal() >= 8000);

        assertTrue(slider.getParameter("Touch_Threshold") instanceof IntElementTuningParam);
        assertTrue(slider.getParameter("Count_Filter_Enable") instanceof BoolSensorTuningParam);
        TuningParam timeout = slider.getParameter("Sensor_Timeout_Threshold");
        // The negative check rules out the per-element kind, so this parameter holds one value per
        // sensor.
        assertTrue(timeout instanceof IntSensorTuningParam && !(timeout instanceof IntElementTuningParam));
        assertTrue(timeout.getMaxVal() >= 65535);
        assertTrue(slider.getParameter("Desired_Resolution").getMinVal() >= 1);
        assertTrue(wheel.getParameter("Desired_Resolution").getMinVal() >= 1);
        assertNotNull(trackPad.getParameter("TrackPad_Filter_Type").getValueMapForValue());

        // Replies are matched on cmd: data frame types must not be used, and two parameters of
        // different names must not share a code.
        List<Sensor> sensors = List.of(slider, wheel, trackPad);
        List<TuningParam> all = new ArrayList<TuningParam>(controller.getTuningParams().values());
        for (Sensor sensor : sensors) {
            all.addAll(sensor.getTuningParams().values());
        }
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        for (TuningParam param : all) {
            // A cmd equal to one of these frame types would be parsed as data rather than as a
            // tuning reply.
            assertFalse(List.of(0x00, 0x01, 0x02, 0x10).contains(param.cmd), param.getName());
            // put returns the name stored before for this cmd; a repeat of the same name is
            // allowed, since a name such as Desired_Resolution is on both slider and wheel.
            String other = names.put(param.cmd, param.getName());
            assertTrue(other == null || other.equals(param.getName()), param.getName() + " / " + other);
        }
    }
}
