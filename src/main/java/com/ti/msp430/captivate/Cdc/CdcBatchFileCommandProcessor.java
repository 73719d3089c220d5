/*
 * Runs a batch command file against the design model by mapping each command name to a callback
 * that reads its XML element and builds or changes beans. The constructor fills the inherited
 * callbacks map, one entry per command. The create commands add controllers and sensors to the
 * bean box and skip any name already in use. CONNECT and AUTOCONNECT wire sensor electrodes to the
 * controller singleton and then recompute time cycles. The other commands lock or unlock
 * configuration and export source code.
 */
package com.ti.msp430.captivate.Cdc;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.BatchFileCommandProcessor;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.CdcBeans.ButtonGroupSensor;
import com.ti.msp430.captivate.CdcBeans.CdcBaseBean;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.ProxSensor;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.SliderSensor;
import com.ti.msp430.captivate.CdcBeans.TrackPadSensor;
import com.ti.msp430.captivate.CdcBeans.WheelSensor;
import com.ti.msp430.captivate.CodeGen.ProjectExporter;
import com.ti.msp430.captivate.CodeGen.ProjectExporterFactory;
import com.ti.msp430.captivate.DataView.CaptivateException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

public class CdcBatchFileCommandProcessor extends BatchFileCommandProcessor
{

    class GENERATE_SOURCE_CODE implements Callback
    {
        @Override
        public void execute(Element element)
        {
            try {
                String mode = element.getChildText("mode");
                File dest = new File(element.getChildText("location"));
                // The exporter is built for the current project and the controller singleton. If
                // the factory returns null, the command does nothing.
                ProjectExporter src_gen = ProjectExporterFactory.buildProjectExporter(dest, DesignCenter.instance().getProjectName(), Controller.instance());
                if (src_gen != null) {
                    // Only the exact text "update" refreshes the user configuration. Any other
                    // mode value triggers a full export.
                    if (mode.equals("update"))
                        src_gen.updateUserConfig();
                    else
                        src_gen.export();
                }
            } catch (CaptivateException ex) {
                // All messages carried by the exception are joined with commas into one error
                // report.
                StaticInfo.error("Source code generation failed: " + String.join(", ", ex.messages));
            }
        }
    }

    class CREATE_CONTROLLER implements Callback
    {
        @Override
        public void execute(Element element)
        {
            String name = element.getChildText("name");
            String type = element.getChildText("device");
            // Coordinates are parsed before the duplicate check, so a missing or non-numeric
            // xpos/ypos throws NumberFormatException even for a name that would be skipped.
            int x = Integer.parseInt(element.getChildText("xpos"));
            int y = Integer.parseInt(element.getChildText("ypos"));
            //check for duplicates
            if (beanExists(name))
                return;
            
            // device is passed to the Controller constructor as its type.
            Controller controller = new Controller(name, type);
            DesignCenter.instance().addBeanToBeanBox(controller, x, y);
        }
    }

    /**
     * Shared by every CREATE_* sensor command: the caller supplies a fresh sensor of the right
     * subclass, and this method fills it in from the element and places it. If a bean with that
     * name already exists, the new sensor is dropped without ever being added.
     */
    private void createSensor(Sensor sen, Element element)
    {
            String name = element.getChildText("name");
            String cap_mode = element.getChildText("cap_mode");
            int buttons = Integer.parseInt(element.getChildText("buttons"));
            int tx = Integer.parseInt(element.getChildText("tx"));
            int rx = Integer.parseInt(element.getChildText("rx"));
            int x = Integer.parseInt(element.getChildText("xpos"));
            int y = Integer.parseInt(element.getChildText("ypos"));
            //check for duplicates
            if (beanExists(name))
                return;
            
            sen.setName(name);
            sen.setCapMode(cap_mode);
            // The capture mode is read back from the sensor after being set, so element
            // configuration uses the value the sensor actually stored rather than the raw text.
            sen.configureSensorElements(sen.getCapMode(), buttons, tx, rx);
            DesignCenter.instance().addBeanToBeanBox(sen, x, y);
    }

    class CREATE_SLIDER implements Callback
    {
        @Override
        public void execute(Element element)
        {
            createSensor(new SliderSensor(), element);
        }
    }

    class CREATE_WHEEL implements Callback
    {
        @Override
        public void execute(Element element)
        {
            createSensor(new WheelSensor(), element);
        }
    }

    class CREATE_BUTTONGROUP implements Callback
    {
        @Override
        public void execute(Element element)
        {
            createSensor(new ButtonGroupSensor(), element);
        }
    }

    class CREATE_TRACKPAD implements Callback
    {
        @Override
        public void execute(Element element)
        {
            createSensor(new TrackPadSensor(), element);
        }
    }

    class CREATE_PROXIMITY implements Callback
    {
        @Override
        public void execute(Element element)
        {
            createSensor(new ProxSensor(), element);
        }
    }

    class AUTOCONNECT implements Callback
    {
        @Override
        public void execute(Element element)
        {
            try {
                // Electrodes are assigned first because time cycles are computed from the
                // resulting connections. If assignment throws, the cycle calculation is skipped
                // and the exception is only logged.
                Controller.instance().assignSensorElectrodes();
                Controller.instance().calcTimeCycles();
            } catch (CaptivateException ex) {
                Logger.getLogger(CdcBatchFileCommandProcessor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    class CONNECT implements Callback
    {
        @Override
        public void execute(Element element)
        {
            Element sensorElement;
            sensorElement = element.getChild("sensor");
            String sensor_name = sensorElement.getChildText("obj");
            String sensor_port = sensorElement.getChildText("port");
            Element controllerElement = element.getChild("controller");
            String controller_name = controllerElement.getChildText("obj");
            String controller_port = controllerElement.getChildText("port");
            Controller con = Controller.instance();
            // The sensor is looked up by name in the controller's sensor map. An unknown name or
            // an unknown port on that sensor ends the command with a debug message and no change.
            Sensor sen = con.getSensors().get(sensor_name);
            if (sen == null) {
                StaticInfo.debug("Invalid sensor name in connect: " + sensor_name, 0);
                return;
            }
            if (sen.getElectrode(sensor_port) == null) {
                StaticInfo.debug("Invalid sensor port name in connect: " + sensor_port, 0);
                return;
            }
            try {
                // The connection is added only after the legality check passes. Time cycles are
                // recalculated only when addConnection reports that something was added. An
                // exception from either call is reported as an illegal connection.
                if (con.isConnectionLegal(controller_port, sen, sensor_port)) {
                    if (con.addConnection(controller_port, sen, sensor_port))
                        Controller.instance().calcTimeCycles();
                }
            } catch (CaptivateException ex) {
                StaticInfo.debug(String.format("Illegal connection: %s:%s to %s", sensor_name, sensor_port, controller_port), 0);
            }
        }
    }

    class LOCK_CONFIGURATION implements Callback
    {
        @Override
        public void execute(Element element)
        {
            Controller con_instance = Controller.instance();
            // The target defaults to the controller itself, so an element without a sensor child
            // locks or unlocks the controller.
            CdcBaseBean cont = Controller.instance();
            Element sensor_element;
            String sensor_name;
            sensor_element = element.getChild("sensor");
                if (sensor_element != null) {   // search for the Sensor object instance to lock
                    sensor_name = sensor_element.getText();
                    // If the named sensor is not found, cont becomes null and the command has no
                    // effect.
                    cont = con_instance.getSensors().get(sensor_name);
                }
                // Lock or Unlock the object
                if (cont != null)
                    cont.setConfigLocked(Boolean.parseBoolean(element.getChildText("value")));
        }
    }


    /**
     * Registers each command handler under its batch command name in the callbacks map inherited
     * from the base processor.
     */
    public CdcBatchFileCommandProcessor()
    {
        super();
        callbacks.put("GENERATE_SOURCE_CODE", new GENERATE_SOURCE_CODE());
        callbacks.put("CREATE_CONTROLLER", new CREATE_CONTROLLER());
        callbacks.put("CREATE_SLIDER", new CREATE_SLIDER());
        callbacks.put("CREATE_WHEEL", new CREATE_WHEEL());
        callbacks.put("CREATE_BUTTONGROUP", new CREATE_BUTTONGROUP());
        callbacks.put("CREATE_TRACKPAD", new CREATE_TRACKPAD());
        callbacks.put("CREATE_PROXIMITY", new CREATE_PROXIMITY());
        callbacks.put("AUTOCONNECT", new AUTOCONNECT());
        callbacks.put("CONNECT", new CONNECT());
        callbacks.put("LOCK_CONFIGURATION", new LOCK_CONFIGURATION());
    }

}
