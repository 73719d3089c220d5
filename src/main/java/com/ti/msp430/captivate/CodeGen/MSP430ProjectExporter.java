/*
 * Turns the sensor configuration held by a Controller into the C source text for a
 * captivate_config user configuration, by filling named template placeholders. The constructor
 * registers one Callback per placeholder token in the inherited callbacks map; each Callback's
 * execute() writes its replacement lines through the inherited writeBuf, reading the controller
 * and the inherited sensors map. The element, cycle and sensor callbacks emit C definitions that
 * refer to one another by name, so they must build those names the same way (makeElementName,
 * makeLegalC99) for the generated C to link up. The private write* helpers emit the
 * per-sensor-type parameter structures and are driven only by CDC_SENSOR_STRUCTURE.
 */
package com.ti.msp430.captivate.CodeGen;

import com.ti.msp430.captivate.CdcBeans.ButtonGroupSensor;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.ProxSensor;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.SliderSensor;
import com.ti.msp430.captivate.CdcBeans.TrackPadSensor;
import com.ti.msp430.captivate.CdcBeans.WheelSensor;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.DataView.Port;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.io.File;
import java.util.Collection;

/**
 * MSP430-specific exporter: the shared export machinery, the callbacks map, the sensors map and
 * writeBuf are all inherited from ProjectExporter.
 */
public class MSP430ProjectExporter extends ProjectExporter {
    public MSP430ProjectExporter(File directory, String projectName, Controller controller)
    {
        // The two inherited name fields are assigned only after super(...) returns, so any work
        // the superclass constructor does still sees their earlier values.
        super(directory, projectName, controller);

        USER_CODE_DIR = "captivate_config";
        USER_CONFIG = "CAPT_UserConfig";

        // Each key is the literal token to be replaced in a template, and the value is the
        // callback that writes the text for it; registering the same key twice would keep only the
        // later callback.
        callbacks.put("<CDC_EXTERN_SENSOR_DECLARATIONS>", new CDC_EXTERN_SENSOR_DECLARATIONS());
        callbacks.put("<CDC_MAX_NUM_OF_SENSORS>", new CDC_MAX_NUM_OF_SENSORS());
        callbacks.put("<CDC_CONDUCTED_NOISE_IMMUNITY_ENABLE>", new CDC_CONDUCTED_NOISE_IMMUNITY_ENABLE());
        callbacks.put("<CDC_WAKEONPROX_LPM4>", new CDC_WAKEONPROX_LPM4());
        callbacks.put("<CDC_LPM_LEVEL>", new CDC_LPM_LEVEL());
        callbacks.put("<CDC_CAPTIVATE_SETTINGS>", new CDC_CAPTIVATE_SETTINGS());
        callbacks.put("<CDC_COMMUNICATIONS_INTERFACE>", new CDC_COMMUNICATIONS_INTERFACE());
        callbacks.put("<CDC_ELEMENT_STRUCTURE>", new CDC_ELEMENT_STRUCTURE());
        callbacks.put("<CDC_CYCLE_STRUCTURE>", new CDC_CYCLE_STRUCTURE());
        callbacks.put("<CDC_SENSOR_ARRAY>", new CDC_SENSOR_ARRAY());
        callbacks.put("<CDC_SENSOR_STRUCTURE>", new CDC_SENSOR_STRUCTURE());
        callbacks.put("<CDC_WAKEONPROX_ENABLE>", new CDC_WAKEONPROX_ENABLE());
        callbacks.put("<CDC_CAL_ALG>", new CDC_CAL_ALG());
        callbacks.put("<CDC_WAKEONPROX_SENSOR>", new CDC_WAKEONPROX_SENSOR());
        callbacks.put("<CDC_TRACKPAD_ENABLE>", new CDC_TRACKPAD_ENABLE());
    }

    // -------------------------------------------------------------------------------
    // CALL BACKS
    // -------------------------------------------------------------------------------

    class CDC_EXTERN_SENSOR_DECLARATIONS implements Callback
    {
        /**
         * Emits one extern declaration per sensor, so other C files can refer to the tSensor
         * objects that CDC_SENSOR_STRUCTURE defines.
         */
        public void execute() {

            // The extern list, the sensor pointer array and the sensor definitions all iterate the
            // same inherited sensors map, so they list sensors in the same order as long as the
            // map is not changed between callbacks.
            for (Sensor sensor : sensors.values()) {
                String sensorName = makeLegalC99(sensor.getName());
                writeBuf(String.format("extern tSensor %s;", sensorName));
            }
        }
    }

    class CDC_MAX_NUM_OF_SENSORS implements Callback
    {
        public void execute() {
            // This count sizes g_pCaptivateSensorArray in CDC_SENSOR_ARRAY, which writes exactly
            // one entry per sensor in the same map, so the array and its initializer stay the same
            // length.
            writeBuf("#define CAPT_SENSOR_COUNT                     (" + sensors.size() + ")");
        }
    }

    class CDC_TL_NUM_OF_SENSORS implements Callback
        {
        public void execute() {
            writeBuf("#define TL_NUM_OF_SENSORS    " + sensors.size());
        }
    }

    class CDC_CONDUCTED_NOISE_IMMUNITY_ENABLE implements Callback
    {
        public void execute() {
            // Boolean.toString yields "true" or "false", which the generated C uses as boolean
            // literals inside the macro.
            Boolean cni = controller.isEnableNoiseImmunity();
            writeBuf("#define CAPT_CONDUCTED_NOISE_IMMUNITY_ENABLE  (" + cni.toString() + ")");
        }
    }

    class CDC_WAKEONPROX_ENABLE implements Callback
    {
        public void execute() {
            // Wake-on-proximity counts as enabled whenever any wake-on-prox sensor name is set;
            // the name itself is written by CDC_WAKEONPROX_SENSOR.
            Boolean wop = controller.getWakeOnProximitySensor() != null;
            writeBuf("#define CAPT_WAKEONPROX_ENABLE  (" + wop.toString() + ")");
        }
    }

    class CDC_CAL_ALG implements Callback
    {
        public void execute() {
            // Comparing from the constant side means a null algorithm name selects the standard
            // calibration instead of throwing; only the exact string "Maximum_Offset" selects the
            // max-offset macro.
            if ("Maximum_Offset".equals(controller.getCalibrationAlgorithm())) {
                writeBuf("#define CAPT_CAL_ALG  (__CAPT_MAXOFFSET_CALIBRATION__)");
            } else {
                writeBuf("#define CAPT_CAL_ALG  (__CAPT_STD_CALIBRATION__)");
            }
        }
    }

    class CDC_TRACKPAD_ENABLE implements Callback
    {
        public void execute() {
            // Trackpad support is switched on if at least one sensor is a TrackPadSensor; the loop
            // stops at the first match, and with no sensors the macro is false.
            Boolean trackpad = false;

            for (Sensor sensor : sensors.values()) {
                if (sensor instanceof TrackPadSensor) {
                    trackpad = true;
                    break;
                }
            }
            writeBuf("#define CAPT_TRACKPAD_ENABLE  (" + trackpad.toString() + ")");
        }
    }


    class CDC_WAKEONPROX_LPM4 implements Callback
    {
        public void execute() {
            Boolean wop = controller.isForceLpm4InWoP();

            // When forcing LPM4 is off, this callback writes nothing at all, so the macro is left
            // undefined in the output rather than defined as false.
            if (wop) {
                writeBuf(String.format("#define CAPT_WOP_VLO_LPM4 (%s)", wop.toString()));
            }
        }
    }

    class CDC_WAKEONPROX_SENSOR implements Callback
    {
        public void execute() {
            String sensor = controller.getWakeOnProximitySensor();
            // With no wake-on-prox sensor, "none" is passed through makeLegalC99 the same way a
            // real sensor name would be, so the macro always gets a value.
            if (sensor == null) sensor = "none";
            writeBuf("#define CAPT_WAKEONPROX_SENSOR  (" + makeLegalC99(sensor) + ")");
        }
    }

    class CDC_LPM_LEVEL implements Callback
    {
        public void execute() {
            // Only LPM3 and LPM0 map to their bits macros; any other mode keeps the value "0".
            String value = "0";
            switch (controller.getLpmMode()) {
                case LPM3:
                    value = "LPM3_bits";
                    break;
                case LPM0:
                    value = "LPM0_bits";
                    break;
            }
            writeBuf(String.format("#define CAPT_LOW_POWER_MODE (%s)", value));
        }
    }

    class CDC_CAPTIVATE_SETTINGS implements Callback
    {
        public void execute() {
            // CAPT_LOW_POWER_MODE is the macro written by CDC_LPM_LEVEL, so the template must
            // define it before this initializer uses it.
            writeBuf("    .ui8AppLPM = CAPT_LOW_POWER_MODE,");
            Boolean ede = controller.isElementDataEnable();
            writeBuf(String.format("    .bElementDataTxEnable = %s,", ede.toString()));
            Boolean sde = controller.isSensorDataEnable();
            writeBuf(String.format("    .bSensorDataTxEnable = %s,", sde.toString()));
            // Controller-level parameters are looked up by their string names and written as
            // decimal integers into the settings initializer.
            int apsr = controller.getParameterValue("Active_Mode_Scan_Rate_ms");
            writeBuf(String.format("    .ui16ActiveModeScanPeriod = %d,", apsr));
            int wpsr = controller.getParameterValue("Wake_On_Prox_Mode_Scan_Rate_ms");
            writeBuf(String.format("    .ui16WakeOnProxModeScanPeriod = %d,", wpsr));
            int it = controller.getParameterValue("Inactivity_Timeout");
            writeBuf(String.format("    .ui16InactivityTimeout = %d,", it));

            // The same local is reused for the wakeup interval after the inactivity timeout has
            // already been written.
            it = controller.getParameterValue("Wakeup_Interval");
            writeBuf(String.format("    .ui8WakeupInterval = %d,", it));
        }
    }

    class CDC_COMMUNICATIONS_INTERFACE implements Callback
    {
        public void execute() {
            // If the interface matches none of the four listed cases, the macro is written with
            // empty parentheses.
            String interfaceValue = "";
            switch (controller.getCommunicationInterface()) {
                case UART:
                    interfaceValue = "__CAPT_UART_INTERFACE__";
                    break;
                case BULK_I2C:
                    interfaceValue = "__CAPT_BULKI2C_INTERFACE__";
                    break;
                case REGISTER_I2C:
                    interfaceValue = "__CAPT_REGISTERI2C_INTERFACE__";
                    break;
                case NONE:
                    interfaceValue = "__CAPT_NO_INTERFACE__";
                    break;
            }
            writeBuf("#define CAPT_INTERFACE  (" + interfaceValue + ")");
        }
    }

    class CDC_ELEMENT_STRUCTURE implements Callback
    {
        public void execute() {
            // Walks every channel of every time cycle and emits, for each channel's element, its
            // raw-count and tuning buffers followed by a tElement initializer that points at them.
            Collection<TimeCycle> cycles = controller.getTimeCycles();

            for (TimeCycle cycle : cycles) {
                for (Channel channel : cycle.getChannels()) {
                    Element element = channel.getElement();
                    Sensor sensor = element.getSensor();
                    // makeElementName is also used by CDC_CYCLE_STRUCTURE and writeTrackPad, so
                    // the pointers written there resolve to the structures defined here.
                    String elementName = makeElementName(sensor, element);
                    // The buffer length macro defaults to the mutual-mode count, and
                    // self-capacitance sensors switch it to the self-mode count.
                    String numBuffersFlag = "CAPT_MUTUAL_FREQ_CNT";

                    if (sensor.getCapMode() == Sensor.CapMode.SELF) {
                        numBuffersFlag = "CAPT_SELF_FREQ_CNT";
                    }

                    writeBuf(String.format("// Sensor: %s, Element: %s", sensor.getName(), element.getName()));
                    writeBuf(String.format("uint16_t %s_RawCnts[%s];", elementName, numBuffersFlag));
                    writeBuf(String.format("tCaptivateElementTuning %s_Tuning[%s];", elementName, numBuffersFlag));
                    writeBuf(String.format("tElement %s =", elementName));
                    writeBuf("{");

                    Electrode tx = element.getTx();
                    // If the controller has no port for an electrode, its pin and block fields are
                    // simply omitted from the initializer.
                    Port txPort = controller.getElectrodePort(tx);
                    if (txPort != null) {
                        writeBuf(String.format("    .ui8TxPin = %s,", txPort.getCapPin()));
                        writeBuf(String.format("    .ui8TxBlock = %s,", txPort.getCapBlock()));
                    }

                    Electrode rx = element.getRx();
                    Port rxPort = controller.getElectrodePort(rx);
                    if (rxPort != null) {
                        writeBuf(String.format("    .ui8RxPin = %s,", rxPort.getCapPin()));
                        writeBuf(String.format("    .ui8RxBlock = %s,", rxPort.getCapBlock()));
                    }

                    // pRawCount and pTuning point at the arrays declared just above for the same
                    // element, so each element owns its own buffers.
                    writeBuf(String.format("    .ui8TouchThreshold = %d,", element.getTouchThreshold()));
                    writeBuf(String.format("    .pRawCount = %s_RawCnts,", elementName));
                    writeBuf(String.format("    .pTuning = %s_Tuning,", elementName));
                    writeBuf("};");
                    writeBuf("");
                }
            }
        }
    }

    class CDC_CYCLE_STRUCTURE implements Callback
    {
        public void execute() {
            // Emits, per time cycle, an array of pointers to that cycle's elements and a tCycle
            // that records the element count and points at the array.
            Collection<TimeCycle> timeCycles = controller.getTimeCycles();
            for (TimeCycle timeCycle : timeCycles) {
                String timeCycleName = makeLegalC99(timeCycle.getName());
                Collection<Channel> channels = timeCycle.getChannels();
                int channelCount = channels.size();

                writeBuf(String.format("// Time Cycle: %s", timeCycle.getName()));
                // The array length and ui8NrOfElements both come from the same channelCount, so
                // they always match the number of pointers written.
                writeBuf(String.format("tElement* %s_Elements[%d] =", timeCycleName, channelCount));
                writeBuf("{");

                for (Channel channel : channels) {
                    Element element = channel.getElement();
                    Sensor sensor = element.getSensor();
                    // The referenced element must already have been defined by
                    // CDC_ELEMENT_STRUCTURE, because C requires the name to be declared before its
                    // address is taken.
                    String elementName = makeElementName(sensor, element);
                    writeBuf(String.format("    &%s,", elementName));
                }
                writeBuf("};");

                // The tCycle reuses the cycle's legal C name, which writeSensorCycles later takes
                // the address of.
                writeBuf(String.format("tCycle %s =", timeCycleName));
                writeBuf("{");
                writeBuf(String.format("    .ui8NrOfElements = %d,", channelCount));
                writeBuf(String.format("    .pElements = %s_Elements,", timeCycleName));
                writeBuf("};");

                writeBuf("");
            }
        }
    }

    class CDC_SENSOR_ARRAY implements Callback
    {
        public void execute() {
            // The array is sized by the CAPT_SENSOR_COUNT macro from CDC_MAX_NUM_OF_SENSORS and
            // holds the address of each tSensor in map order.
            writeBuf("tSensor* g_pCaptivateSensorArray[CAPT_SENSOR_COUNT] =");
            writeBuf("{");
            for (Sensor sensor : sensors.values()) {
                writeBuf(String.format("    &%s,", makeLegalC99(sensor.getName())));
            }
            writeBuf("};");
            writeBuf("");
        }
    }

    class CDC_SENSOR_STRUCTURE implements Callback
    {
        public void execute() {

            // For each sensor: writes its cycle pointer array, then its type-specific _Params
            // structure, then the tSensor that points at both.
            for (Sensor sensor : sensors.values()) {
                writeBuf(String.format("//Sensor: %s", sensor.getName()));

                // The cycle array is written first because the tSensor emitted later by
                // writeSensorParams refers to it as pCycle.
                writeSensorCycles(sensor);

                // The first matching type wins; a sensor of none of these five types gets only its
                // cycle array and no tSensor definition.
                if (sensor instanceof ButtonGroupSensor) {
                    writeButtonGroup((ButtonGroupSensor)sensor);
                } else if (sensor instanceof ProxSensor) {
                    writeProxSensor((ProxSensor)sensor);
                } else if (sensor instanceof SliderSensor) {
                    writeSlider((SliderSensor)sensor);
                } else if (sensor instanceof WheelSensor) {
                    writeWheel((WheelSensor)sensor);
                } else if (sensor instanceof TrackPadSensor) {
                    writeTrackPad((TrackPadSensor)sensor);
                }

            }
        }
    }

    // -------------------------------------------------------------------------------
    // UTILITY METHODS
    // -------------------------------------------------------------------------------

    // Write sensor structures
    private void writeSensorParams(Sensor sensor, String sensorType)
    {
        // Writes the tSensor initializer shared by all sensor types; the caller passes the enum
        // text for TypeOfSensor and must already have written the sensor's _Cycles and _Params
        // objects.
        writeBuf(String.format("tSensor %s =", makeLegalC99(sensor.getName())));
        writeBuf("{");
        writeBuf("    // Basic Properties");
        writeBuf(String.format("    .TypeOfSensor = %s,", sensorType));

        // Mutual (projected) sensing with an upward direction of interest is the default, and
        // self-capacitance sensors switch both values.
        String sensingMethod = "eProjected";
        String direction = "eDOIUp";

        if (sensor.getCapMode() == Sensor.CapMode.SELF) {
            sensingMethod = "eSelf";
            direction = "eDOIDown";
        }


        writeBuf(String.format("    .SensingMethod = %s,", sensingMethod));
        writeBuf(String.format("    .DirectionOfInterest = %s,", direction));


        writeBuf("    .pvCallback = NULL,");

        Collection<TimeCycle> cycles = sensor.getTimeCycles();
        // ui8NrOfCycles comes from the same collection size that writeSensorCycles used for the
        // length of the _Cycles array.
        writeBuf(String.format("    .ui8NrOfCycles = %s,", cycles.size()));
        writeBuf(String.format("    .pCycle = %s_Cycles,", makeLegalC99(sensor.getName())));
        // The type-specific params structure is cast to the generic params pointer type, so one
        // tSensor layout can serve every sensor type.
        writeBuf(String.format("    .pSensorParams = (tGenericSensorParams*)&%s_Params,", makeLegalC99(sensor.getName())));

        writeBuf("    // Conversion Control Parameters");
        // Each conversion control value is read by name from the sensor's tuning parameters and
        // written as a decimal integer.
        int cc = sensor.getParameterValue("Conversion_Count");
        writeBuf(String.format("    .ui16ConversionCount = %d,", cc));
        int cg = sensor.getParameterValue("Conversion_Gain");
        writeBuf(String.format("    .ui16ConversionGain = %d,", cg));
        int fd = sensor.getParameterValue("Frequency_Divider");
        writeBuf(String.format("    .ui8FreqDiv = %d,", fd));
        int cl = sensor.getParameterValue("Charge_Hold_Phase_Length");
        writeBuf(String.format("    .ui8ChargeLength = %d,", cl));
        int tl = sensor.getParameterValue("Transfer_Sample_Phase_Length");
        writeBuf(String.format("    .ui8TransferLength = %d,", tl));
        // On/off parameters are stored as integers; only the value 1 becomes true, and any other
        // value, for example 0 or 2, is written as false.
        Boolean me = sensor.getParameterValue("Modulation_Enable") == 1;
        writeBuf(String.format("    .bModEnable = %s,", me.toString()));
        int bc = sensor.getParameterValue("Bias_Current");
        writeBuf(String.format("    .ui8BiasControl = %d,", bc));
        Boolean csd = sensor.getParameterValue("Sample_Capacitor_Discharge") == 1;
        writeBuf(String.format("    .bCsDischarge = %s,", csd.toString()));
        Boolean apd = sensor.getParameterValue("Automatic_Power_Down_Enable") == 1;
        writeBuf(String.format("    .bLpmControl = %s,", apd.toString()));
        int is = sensor.getParameterValue("Input_Sync");
        writeBuf(String.format("    .ui8InputSyncControl = %d,", is));
        Boolean ts = sensor.getParameterValue("Timer_Sync") == 1;
        writeBuf(String.format("    .bTimerSyncControl = %s,", ts.toString()));
        Boolean is3 = sensor.getParameterValue("Idle_State") == 1;
        writeBuf(String.format("    .bIdleState = %s,", is3.toString()));

        writeBuf("    // Tuning  Parameters");
        // Tuning thresholds, debounce counts and filter settings follow the same pattern: an
        // integer read by name, or an integer compared with 1 for flags.
        int pt = sensor.getParameterValue("Prox_Threshold");
        writeBuf(String.format("    .ui16ProxThreshold = %d,", pt));
        int ntt = sensor.getParameterValue("Negative_Touch_Threshold");
        writeBuf(String.format("    .ui16NegativeTouchThreshold = %d,", ntt));
        int et = sensor.getParameterValue("Error_Threshold");
        writeBuf(String.format("    .ui16ErrorThreshold = %d,", et));
        int stt = sensor.getParameterValue("Sensor_Timeout_Threshold");
        writeBuf(String.format("    .ui16TimeoutThreshold = %d,", stt));
        int ti = sensor.getParameterValue("Prox_Debounce_In_Threshold");
        writeBuf(String.format("    .ProxDbThreshold.DbIn = %d,", ti));
        int to = sensor.getParameterValue("Prox_Debounce_Out_Threshold");
        writeBuf(String.format("    .ProxDbThreshold.DbOut = %d,", to));
        int ti2 = sensor.getParameterValue("Touch_Debounce_In_Threshold");
        writeBuf(String.format("    .TouchDbThreshold.DbIn = %d,", ti2));
        int to2 = sensor.getParameterValue("Touch_Debounce_Out_Threshold");
        writeBuf(String.format("    .TouchDbThreshold.DbOut = %d,", to2));
        Boolean cfe = sensor.getParameterValue("Count_Filter_Enable") == 1;
        writeBuf(String.format("    .bCountFilterEnable = %s,", cfe.toString()));
        int beta = sensor.getParameterValue("Count_Filter_Beta");
        writeBuf(String.format("    .ui8CntBeta = %d,", beta));
        Boolean ps1 = sensor.getParameterValue("Halt_LTA_Filter_Immediately") == 1;
        writeBuf(String.format("    .bSensorHalt = %s,", ps1.toString()));
        Boolean ps2 = sensor.getParameterValue("Halt_LTA_On_Sensor_Prox_Or_Touch") == 1;
        writeBuf(String.format("    .bPTSensorHalt = %s,", ps2.toString()));
        Boolean ps3 = sensor.getParameterValue("Halt_LTA_On_Element_Prox_Or_Touch") == 1;
        writeBuf(String.format("    .bPTElementHalt = %s,", ps3.toString()));
        int lb = sensor.getParameterValue("LTA_Filter_Beta");
        writeBuf(String.format("    .ui8LTABeta = %d,", lb));
        Boolean re = sensor.getParameterValue("Runtime_Recalibration_Enable") == 1;
        writeBuf(String.format("    .bReCalibrateEnable = %s,", re.toString()));

        writeBuf("};");
        writeBuf("");

    }
    /**
     * Writes the sensor's const array of pointers to the tCycle objects of its time cycles, sized
     * by the number of cycles; the tCycle names come from CDC_CYCLE_STRUCTURE.
     */
    private void writeSensorCycles(Sensor sensor)
    {
        Collection<TimeCycle> timeCycles = sensor.getTimeCycles();

        writeBuf(String.format("const tCycle* %s_Cycles[%d] =", makeLegalC99(sensor.getName()), timeCycles.size()));
        writeBuf("{");
        for (TimeCycle timeCycle : timeCycles) {
            String name = makeLegalC99(timeCycle.getName());
            writeBuf(String.format("    &%s,", name));
        }
        writeBuf("};");
        writeBuf("");
    }
    private void writeButtonGroup(ButtonGroupSensor sensor)
    {
        // Button groups get a declared but uninitialized params structure, so the C rules for
        // static objects leave it zero-filled.
        writeBuf(String.format("tButtonSensorParams %s_Params;", makeLegalC99(sensor.getName())));
        writeSensorParams(sensor, "eButtonGroup");
    }
    private void writeProxSensor(ProxSensor sensor)
    {
        // The proximity params structure is written with a NULL sensor pointer and a count of
        // zero.
        writeBuf(String.format("tProxSensorParams %s_Params =", makeLegalC99(sensor.getName())));
        writeBuf("{");
        writeBuf("    .pSensor = NULL,");
        writeBuf("    .ui8NumberOfSensors = 0,");
        writeBuf("};");
        writeBuf("");

        writeSensorParams(sensor, "eProx");
    }
    private void writeWheel(WheelSensor sensor)
    {
        // Writes the wheel params structure from the sensor's element count and parameters, then
        // the common tSensor.
        writeBuf(String.format("tWheelSensorParams %s_Params =", makeLegalC99(sensor.getName())));
        writeBuf("{");

        int totalElements = sensor.getElements().size();
        writeBuf(String.format("    .ui8TotalElements = %d,", totalElements));

        int resolution = sensor.getParameterValue("Desired_Resolution");
        writeBuf(String.format("    .ui16Resolution = %d,", resolution));

        int filterBeta = sensor.getParameterValue("Filter_Beta");
        writeBuf(String.format("    .SliderBeta = %d,", filterBeta));

        // The wheel's upper slider limit is read from the same Desired_Resolution parameter as
        // ui16Resolution, and its lower limit is fixed at 0.
        int upper = sensor.getParameterValue("Desired_Resolution");
        writeBuf(String.format("    .SliderUpper = %d,", upper));

        writeBuf("    .SliderLower = 0,");

        // The slider algorithm is written as the constant eVectors rather than taken from a
        // parameter.
        writeBuf("    .SliderAlgorithm = eVectors,");

        Boolean filterEnable = sensor.getParameterValue("Filter_Enable") == 1;
        writeBuf(String.format("    .SliderFilterEnable = %s,", filterEnable.toString()));

        writeBuf("};");
        writeBuf("");

        writeSensorParams(sensor, "eWheel");
    }
    private void writeSlider(SliderSensor sensor)
    {
        // Writes the slider params structure; unlike the wheel, its lower and upper limits come
        // from the Lower_Trim and Upper_Trim parameters.
        writeBuf(String.format("tSliderSensorParams %s_Params =", makeLegalC99(sensor.getName())));
        writeBuf("{");

        int totalElements = sensor.getElements().size();
        writeBuf(String.format("    .ui8TotalElements = %d,", totalElements));

        int resolution = sensor.getParameterValue("Desired_Resolution");
        // Formatting the int with %s prints the same decimal digits as %d would.
        writeBuf(String.format("    .ui16Resolution = %s,", resolution));

        int filterBeta = sensor.getParameterValue("Filter_Beta");
        writeBuf(String.format("    .SliderBeta = %d,", filterBeta));

        int lower = sensor.getParameterValue("Lower_Trim");
        writeBuf(String.format("    .SliderLower = %d,", lower));

        int upper = sensor.getParameterValue("Upper_Trim");
        writeBuf(String.format("    .SliderUpper = %d,", upper));

        writeBuf("    .SliderAlgorithm = eVectors,");

        Boolean filterEnable = sensor.getParameterValue("Filter_Enable") == 1;
        writeBuf(String.format("    .SliderFilterEnable = %s,", filterEnable.toString()));

        writeBuf("};");
        writeBuf("");

        writeSensorParams(sensor, "eSlider");
    }
    private void writeTrackPad(TrackPadSensor sensor)
    {
        // The grid has one column per RX electrode and one row per TX electrode, so element
        // positions come from electrode numbers.
        int columns = sensor.getElectrodes(Electrode.Direction.RX).size();
        int rows = sensor.getElectrodes(Electrode.Direction.TX).size();

        // A self-capacitance trackpad is laid out as a single row, and each of its elements is
        // placed with a TX number of 0.
        if (sensor.getCapMode() == Sensor.CapMode.SELF)
            rows = 1;

        String[][] array = new String[rows][columns];

        // Fill the grid from the top left, reversing rows or columns depending on the origin
        int xInc = 1;
        int x = 0;
        int yInc = 1;
        int y = 0;

        // The origin text selects the fill direction: the grid is written top-left first, so a
        // lower or flipped origin fills rows from the bottom and a right or X-axis origin fills
        // columns from the right.
        String origin = sensor.getOrigin();
        if (origin.contains("Lower") || origin.contains("Flip")) {
            yInc = -1;
            y = rows - 1;
        }

        if (origin.contains("Right") || origin.contains("X-axis")) {
            xInc = -1;
            x = columns - 1;
        }

        // Every element is placed into the grid cell given by its RX and TX electrode numbers,
        // adjusted for the origin direction.
        for (Element e : sensor.getElements().values()) {
            String elementName = makeElementName(sensor, e);
            Electrode tx = e.getTx();
            // The electrode number is whatever follows the first two characters of the RX name, so
            // "RX3" gives 3; a name whose remainder is not an integer throws
            // NumberFormatException.
            int rx = Integer.parseInt(e.getRx().getName().substring(2));
            int tx_num;
            if (sensor.getCapMode() == Sensor.CapMode.MUTUAL)
                tx_num = Integer.parseInt(tx.getName().substring(2));
            else
                tx_num = 0;

            // With 3 rows and a lower origin, y starts at 2 and yInc is -1, so TX number 0 lands
            // in row 2 and TX number 2 in row 0; numbers outside the grid throw
            // ArrayIndexOutOfBoundsException.
            array[y + (tx_num * yInc)][x +(rx * xInc)] = elementName;
        }

        String sensorName = makeLegalC99(sensor.getName());

        // Each row is printed as a brace-enclosed list of element addresses, giving a
        // rows-by-columns C array of element pointers.
        writeBuf(String.format("tElement* %s_Elements[%d][%d] =", sensorName, rows, columns));
        writeBuf("{");
        for (int row = 0; row < rows; row++) {
            String str = "";
            for (int col = 0; col < columns; col++) {
                // Each cell is written as the address of the element name stored in it by the
                // placement loop above.
                str += String.format("&%s, ", array[row][col]);
            }
            writeBuf("    { " + str + "}," );
        }
        writeBuf("};");
        writeBuf("");

        // The per-column X sums and per-row Y sums are sized to match the grid dimensions written
        // into the params structure.
        writeBuf(String.format("uint16_t ui16%sSumX[%d];", sensorName, columns));
        writeBuf(String.format("uint16_t ui16%sSumY[%d];", sensorName, rows));

        writeBuf(String.format("tTrackPadSensorParams %s_Params =", sensorName));
        writeBuf("{");

        writeBuf("    .pvProcessSensor = NULL,");
        writeBuf("    .pvProcessGesture = NULL,");
        writeBuf("    .bReseed = false,");
        writeBuf("    .ui8Gesture = 0xFF,");
        writeBuf("    .bPresentTouch = false,");

        writeBuf("    // Trackpad matrics");
        writeBuf(String.format("    .ui8TotalColumns = %d,", columns));
        writeBuf(String.format("    .ui8TotalRows = %d,", rows));

        // pMatrix points at the first row, so the C side walks the rows-by-columns grid through a
        // single element-pointer pointer.
        writeBuf(String.format("    .pMatrix = %s_Elements[0],", sensorName));
        writeBuf(String.format("    .pSumX = ui16%sSumX,", sensorName));
        writeBuf(String.format("    .pSumY = ui16%sSumY,", sensorName));


        writeBuf("    // Size and resolution");
        int resolution_x = sensor.getParameterValue("Desired_Resolution_X_Axis");
        writeBuf(String.format("    .ui16Resolution_X = %d,", resolution_x));
        int resolution_y = sensor.getParameterValue("Desired_Resolution_Y_Axis");
        writeBuf(String.format("    .ui16Resolution_Y = %d,", resolution_y));

        writeBuf("    // Trims");
        int upper_x = sensor.getParameterValue("Upper_Trim_X_Axis");
        writeBuf(String.format("    .ui16UpperTrim_X = %d,", upper_x));
        int lower_x = sensor.getParameterValue("Lower_Trim_X_Axis");
        writeBuf(String.format("    .ui16LowerTrim_X = %d,", lower_x));
        int upper_y = sensor.getParameterValue("Upper_Trim_Y_Axis");
        writeBuf(String.format("    .ui16UpperTrim_Y = %d,", upper_y));
        int lower_y = sensor.getParameterValue("Lower_Trim_Y_Axis");
        writeBuf(String.format("    .ui16LowerTrim_Y = %d,", lower_y));

        writeBuf("    // Filtering");

        // The filter type is written as an enum name formed by prefixing "e" to the parameter's
        // mapped value text.
        TuningParam param = sensor.getParameter("TrackPad_Filter_Type");
        writeBuf(String.format("    .bTrackPadFilterType = e%s,", param.getValueMapForValue()));

        Boolean filterEnable = sensor.getParameterValue("TrackPad_Filter_Enable") == 1;
        writeBuf(String.format("    .bTrackPadFilterEnable = %s,", filterEnable.toString()));

        int top_speed = sensor.getParameterValue("Dynamic_Beta_Top_Speed");
        writeBuf(String.format("    .ui16TopSpeed = %d,", top_speed));
        int bottom_speed = sensor.getParameterValue("Dynamic_Beta_Bottom_Speed");
        writeBuf(String.format("    .ui16BottomSpeed = %d,", bottom_speed));
        int lower_beta = sensor.getParameterValue("Dynamic_Filter_Lower_Beta");
        writeBuf(String.format("    .ui8LowerBeta = %d,", lower_beta));
        int sensor_beta = sensor.getParameterValue("Sensor_Filter_Beta");
        writeBuf(String.format("    .ui8TrackPadSensorBeta = %d,", sensor_beta));

        writeBuf("    // Gesture parameters");
        int tap_time_min_thresh = sensor.getParameterValue("Tap_Time_Min_Threshold");
        writeBuf(String.format("    .ui16TapTime_Min = %d,", tap_time_min_thresh));
        int tap_time_max_thresh = sensor.getParameterValue("Tap_Time_Max_Threshold");
        writeBuf(String.format("    .ui16TapTime_Max = %d,", tap_time_max_thresh));
        int swipe_thresh = sensor.getParameterValue("Swipe_Time_Max_Threshold");
        writeBuf(String.format("    .ui16SwipeTime_Max = %d,", swipe_thresh));
        int double_tap_thresh = sensor.getParameterValue("Double_Tap_Time_Max_Threshold");
        writeBuf(String.format("    .ui16DoubleTapTime_Max = %d,", double_tap_thresh));
        int holdoff_thresh = sensor.getParameterValue("Tap_Hold_Time_Min_Threshold");
        writeBuf(String.format("    .ui16TapHoldTime_Min = %d,", holdoff_thresh));
        int drag_thresh = sensor.getParameterValue("Swipe_Distance_Min_Threshold");
        writeBuf(String.format("    .ui16SwipeDistance_Min = %d,", drag_thresh));

        writeBuf("};");
        writeBuf("");
        // The common tSensor comes last because it refers to the _Params structure written just
        // above.
        writeSensorParams(sensor, "eTrackpad");
    }
}
