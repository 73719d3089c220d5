package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.Connection;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.Gui.BackgroundImagePanel;
import com.ti.msp430.captivate.Cdc.CdcBatchFileCommandProcessor;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.DataView.CaptivateException;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.DevicePackage;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Port;
import com.ti.msp430.captivate.DataView.SensBlock;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.DataView.TimeEstimator;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.Tuning.ParamFactory;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The Controller class represents the MSP430 microcontroller.  The contents
 * consist mostly of non-GUI related data and methods.
 * 
 * One noteable method is the assignSensorElectrodes() method.  This method
 * should be run before performing any part of the flow that requires
 * connection information.  It tries to set default connections
 * between controller Ports and sensor Electrodes automatically.
 *
 */
public class Controller extends CdcBaseBean implements ElementDataEventListener {

    private static String CODE_GEN_DIR = "SourceTemplates";
    private static final long serialVersionUID = 1L;

    /**
     *  Device supports different interfaces for HID data transfer. 
     */    
    public enum CommunicationInterface {
        UART, BULK_I2C, REGISTER_I2C, NONE
    }

    public enum LpmMode {
        LPM0, LPM3
    }

    private String deviceName;
    private String sourceTemplateDir;
    /**
     * The list of permissible sensor types for this controller.
     */
    private ArrayList<String> legalSensorTypes;
    /**
     * The number of parallel cap blocks of this controller.
     */
    private int sensBlockParallelPorts;
    /**
     * The touch step size of the device.
     */
    private int touchStepSize;
    /**
     * The typical noise floor of the MCU. This doesn't include
     * any external noise sources.
     */
    private float noiseFloorTyp;
    /**
     * The max noise floor of the MCU. This doesn't include
     * any external noise sources.
     */
    private float noiseFloorMax;
    /**
     * Additional noise margin for effects of external noise sources.
     */
    private float noiseFloorSafetyFactor;

    /**
     * Defines which communication interface will be used.
     */
    private CommunicationInterface commInterface;

    /**
     * The recommended LPM mode for this device.  Based on UART or I2C communication
     * protocol.
     */
    private LpmMode lpmMode;
    
    /**
     * Whether to force the device to LPM4 in wake-on-proximity mode.
     */
    private boolean forceLpm4InWoP;

    /**
     * Whether to enable the noise immunity code.
     */
    private boolean enableNoiseImmunity;

    /**
     * Special case whereby a sensor could override the normal
     * behavior of whether the device wakes on proximity detect.
     */
    private String wakeOnProxSensor;

	private String calibrationAlgorithm;
	
    /**
     * All of the sens blocks of this controller.
     */
    private TreeMap<String, SensBlock> sensBlocks;
    /**
     * All of the ports for this controller.  Can be TX only, RX only,
     * or both TX and RX, as defined by the useMode member.
     */
    private TreeMap<String, Port> ports;
    private TreeMap<String, TimeCycle> cycles;          // Map of the system time cycles
    protected TreeMap<String, TuningParam> tuningParams;

    private DevicePackage devicePackage = null;
    private File initialConfigXml = null;
    private transient TimeEstimator timeEstimator = null;

    // Implement Controller singleton
    private static transient Controller instance = null;
    static public Controller instance() {
        // Lazily created and not synchronized; the constructors and init() also replace this
        // instance.
        if (instance == null)
            instance = new Controller();
        return instance;
    }

    public Controller() {
        initMembers();
    }

    /**
     * Creates the controller and loads the device.xml of the named device.
     * @param name
     * @param deviceName
     */
    public Controller(String name, String deviceName) {
        initMembers();
        setName(name);
        this.deviceName = deviceName;
        File deviceDir = new File(CdcDesignCenter.cdcinstance().getDeviceDir());
        if (deviceDir.exists()) {
            File deviceConfigXml = new File(deviceDir.getAbsolutePath() + "/" + this.deviceName + "/device.xml");
            if (deviceConfigXml.exists())
                readXmlConfig(deviceConfigXml.getAbsolutePath());
        }
    }

    /**
     * Collects the displayed sensors that this controller supports and
     * numbers them.  Unsupported sensors are reported in the debug output.
     * @return The supported sensors by name.
     */
    public TreeMap<String, Sensor> getSensors() {
        TreeMap<String, Sensor> sensors = new TreeMap<String, Sensor>();

        List<BaseBean> beans = DcBeanWrapper.getDisplayedBeans();
        ArrayList<Sensor> illegalSensors = new ArrayList<Sensor>();
        for (BaseBean b : beans) {
            if (b instanceof Sensor) {
                // Only sensors whose class name minus "Sensor" is in legalSensorTypes are kept.
                if (isSupportedSensorType((Sensor) b)) {
                    sensors.put(b.getName(), (Sensor) b);
                } else {
                    illegalSensors.add((Sensor) b);
                }
            }
        }
        
        if (!illegalSensors.isEmpty()) {
            // The exception is created but never thrown; unsupported sensors are only logged and
            // left out of the result.
            new CaptivateException();
            StaticInfo.debug("The following sensor(s) are not supported by the selected controller:", 1);
            for (Sensor s: illegalSensors)
                StaticInfo.debug("    '" + s.getName() + "'", 1);
        }
        
        // Ids follow the TreeMap's name order and start at 0, so renaming or adding a sensor can
        // renumber the others.
        int i = 0;
        for (Sensor s : sensors.values()) {
            s.setId(i++);
        }
        return sensors;
    }

    /**
     * Initialize all of directly configurable variables for the Controller.
     * Defaults are overridden by the device config file from the device directory.
     */
    public void initMembers() {
        // Fill member variables with defaults.
        this.deviceName = "";
        this.sourceTemplateDir = "";
        this.sensBlockParallelPorts = 4;
        this.touchStepSize = 0x80;
        this.noiseFloorTyp = 0.07f;
        this.noiseFloorMax = 0.5f;
        this.noiseFloorSafetyFactor = 0.6f;
        this.commInterface = CommunicationInterface.UART;
        this.lpmMode = LpmMode.LPM0;
        this.forceLpm4InWoP = false;
        this.enableNoiseImmunity = false;
        this.wakeOnProxSensor = null;
        this.calibrationAlgorithm = "Standard";
        this.sensBlocks = new TreeMap<String, SensBlock>();
        this.ports = new TreeMap<String, Port>();
        this.cycles = new TreeMap<String, TimeCycle>();
        this.legalSensorTypes = new ArrayList<String>();
        this.devicePackage = null;
        // TimeEstimator must exist before readXmlConfig, which passes the file's constants into
        // it.
        timeEstimator = new TimeEstimator(this);
        
        // Override defaults with values from the device.xml file. The singleton
        // instance is set first.
        this.instance = this;
        File deviceDir = new File(CdcDesignCenter.cdcinstance().getDeviceDir());
        if (deviceDir.exists()) {
            /* Iterate thru devices, for now just take first */
            File[] devices = deviceDir.listFiles();
            if (devices != null && devices.length > 0) {
                Arrays.sort(devices);
                readXmlConfig(devices[0].getAbsolutePath() + "/device.xml");
            }
        }
        
        // Tuning parameters are rebuilt from scratch on each call, dropping any current values.
        initParams();
    }

    public CommunicationInterface getCommunicationInterface() {
        return commInterface;
    }

    public void setCommunicationInterface(CommunicationInterface commInterface) {
        this.commInterface = commInterface;
    }

    public LpmMode getLpmMode() {
        return lpmMode;
    }

    public void setLpmMode(LpmMode mode) {
        lpmMode = mode;
    }
    
    public TimeEstimator getTimeEstimator() {
        return timeEstimator;
    }
    
    @Override
    public void setConfigLocked(boolean val) {
        super.setConfigLocked(val);
        // Set connections selectable and deleteable.
        for (Connection c : getConnections()) {
            c.setSelectable(!configIsLocked);
        }
    }

    /**
     * Reads the given state file and runs its initial configuration batch
     * file, if it names one.
     * @param filename 
     */
    public void processInitialStateFile(String filename) {
        setConfigLocked(false);
        readXmlConfig(filename);

        // If there is an initial configuration set up in the Controller,
        // make it happen.
        if (initialConfigXml != null) {
            CdcBatchFileCommandProcessor batchProcessor = new CdcBatchFileCommandProcessor();
            batchProcessor.execute(initialConfigXml);
        }
    }

    @Override
    public Object clone() {
        // The clone gets fresh maps and reloads the default device, so it shares no ports or
        // cycles with this object; initMembers also makes the clone the singleton.
        Controller c = (Controller) super.clone();
        c.initMembers();
        return c;
    }

    /**
     * Only one instance of the Controller bean is allowed.
     */
    @Override
    public boolean IsSingleton() {
        return true;
    }

    public void readXmlConfig(String filename) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File xmlFile = new File(filename);
        // Reset on every load, even a failed one, so an initial configuration from a previous
        // file is not run again.
        initialConfigXml = null;

        // Read in the controller's xml config file.
        if (xmlFile.exists()) {
            try {
                Document doc = builder.build(xmlFile);
                Element rootNode;
                rootNode = doc.getRootElement();

                // Delete all connections when updating the Controller
                deleteConnections();
                cycles.clear();
                ports.clear();
                sensBlocks.clear();

                // Parse other attributes from the file and populate the member variables.
                setName(rootNode.getName());
                setDeviceName(rootNode.getChildText("deviceName"));
                this.sourceTemplateDir = CODE_GEN_DIR + "/" + rootNode.getChildText("sourceTemplate");
                // Each of these numeric fields must be present; a missing element gives a null
                // text and parseInt/parseFloat throws, which is not caught here and leaves the
                // maps already cleared.
                this.touchStepSize = Integer.parseInt(rootNode.getChildText("touchStepSize"));
                this.noiseFloorTyp = Float.parseFloat(rootNode.getChildText("noiseFloor_Typical"));
                this.noiseFloorMax = Float.parseFloat(rootNode.getChildText("noiseFloor_Max"));
                this.noiseFloorSafetyFactor = Float.parseFloat(rootNode.getChildText("noiseFloor_SafetyFactor"));
                // Boolean.parseBoolean yields false for a missing element or any text other than
                // "true", ignoring case.
                this.enableNoiseImmunity = Boolean.parseBoolean(rootNode.getChildText("enableNoiseImmunity"));

                // Parse legal sensor types
                String optionsString = rootNode.getChild("legalSensorTypes").getChildText("options");
                // Sensor types are separated by single spaces; a double space produces an empty
                // type name in the list.
                String options[] = optionsString.split(" ");
                legalSensorTypes.clear();
                legalSensorTypes.addAll(Arrays.asList(options));

                // Parse the package definition
                devicePackage = new DevicePackage(rootNode.getChild("package"));
                
                // Parse the timeEstimator constants
                timeEstimator.setConstants(rootNode.getChild("timeEstimatorConstants"));

                // Get the controller ports
                TreeMap<String, Integer> parallelSensBlocks = new TreeMap<String, Integer>();
                List children = rootNode.getChild("ports").getChildren();
                for (int i=0; i<children.size(); i++) {
                    String alias, capBlock, sensBlockName, capPin;
                    Element e = (Element) children.get(i);
                    
                    // Create the controller port
                    String portName = e.getName();
                    Port portPtr = new Port();
                    portPtr.setName(portName);

                    // If the user config name is different than the default
                    // naming, extract it.
                    alias = e.getChildText("userConfigAlias");
                    if (alias != null)
                        portPtr.setUserConfigAlias(alias);
                    
                    portPtr.setUseMode(e.getChildText("useMode"));
                    portPtr.setPackagePin(e.getChildText("pkgPin"));
                    
                    capBlock = e.getChildText("capBlock");
                    if (capBlock != null) {
                        portPtr.setCapBlock(capBlock);
                        // This is just a scratch place to collect how many parallel sens blocks we have
                        parallelSensBlocks.put(capBlock, 0);
                    }
                    
                    capPin = e.getChildText("capPin");
                    if (capPin != null)
                        portPtr.setCapPin(capPin);
                    
                    if (devicePackage.getSideForPin(portPtr.getPackagePin()) == null)
                        StaticInfo.error(String.format("Invalid pkg pin %s for port %s", portPtr.getPackagePin(), portPtr.getName()));
                    
                    ports.put(portName, portPtr);

                    // Does this controller port belong to a sens block?
                    sensBlockName = e.getChildText("sensBlock");
                    if (sensBlockName != null) {
                        // The element has a sens block. The sens block may not exists yet, 
                        // so check the sensBlocks[] table.
                        SensBlock sb = sensBlocks.get(sensBlockName);
                        // Sens blocks are created on first mention, so a block exists only if at
                        // least one port names it.
                        if (sb == null) {
                            sb = new SensBlock();
                            sb.setName(sensBlockName);
                            sensBlocks.put(sensBlockName, sb);
                        }
                        portPtr.setSensBlock(sb);
                        sb.addPort(portPtr);
                    }
                }
                // Count the number of parallel sens blocks
                sensBlockParallelPorts = parallelSensBlocks.size();

                // Get the initial manual configuration, if it exists.
                String initialConfigFilename = rootNode.getChildText("initialConfigurationFile");
                if (initialConfigFilename != null) {
                    // The initial configuration file name is resolved relative to the directory of
                    // the xml just read.
                    initialConfigXml = new File(xmlFile.getParent() + File.separatorChar + initialConfigFilename);
                }
                
            } catch (IOException ex) {
                Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
            } catch (JDOMException ex) {
                Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // Invoke a "settings modified" update.
        guiEventNotify(3);
    }
    
    @Override
    public void updateIcon() {
        if (Beans.isDesignTime() && beanIcon == null)
            super.updateIcon();
    }

    /**
     * Customize Java's serialization mechanism for our needs.
     * @param in
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Fills lpmMode for state that lacks it: UART maps to LPM0, any other interface to LPM3.
        if (this.lpmMode == null) {
            // Old state files won't have the lpmMode variable set.  Assume
            // based on whether UART was used.
            this.lpmMode = LpmMode.LPM3;
            if (commInterface == CommunicationInterface.UART) {
                this.lpmMode = LpmMode.LPM0;
            }
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Whichever Controller was initialized last becomes the singleton returned by instance().
        this.instance = this;

        URL iconUrl = this.getClass().getResource("images/ControllerIcon.png");
        BackgroundImagePanel bip = new BackgroundImagePanel(iconUrl);
        bip.setPreferredSize(bip.getImagePreferredSize());
        beanIcon = bip;
        beanIcon.setEnabled(false);

        // Set the values to reasonable hardcoded defaults.
        this.noiseFloorTyp = 0.07f;
        this.noiseFloorMax = 0.5f;
        this.noiseFloorSafetyFactor = 0.6f;
        this.timeEstimator = new TimeEstimator(this);
        this.commInterface = CommunicationInterface.UART;
        this.forceLpm4InWoP = false;
        this.wakeOnProxSensor = null;
        this.calibrationAlgorithm = "Standard";
    }
    
    public void initParams() {
        tuningParams = new TreeMap<String, TuningParam>();

        ParamFactory.buildParameters(
                CdcDesignCenter.cdcinstance().getSensorDir() + "/ControllerTuningParam.xml",
                this,
                tuningParams);
    }

    public TreeMap<String, TuningParam> getTuningParams() {
        return tuningParams;
    }
    
    public TreeMap<String, TreeMap<String, TuningParam>> getTuningParamsByGroup() {
        TreeMap<String, TreeMap<String, TuningParam>> groups = new TreeMap<String, TreeMap<String, TuningParam>>();
        
        for (TuningParam tp : tuningParams.values()) {
            String group = tp.getGroup();
            TreeMap<String, TuningParam> map = groups.get(group);
            if (map == null) {
                map = new TreeMap<String, TuningParam>();
                groups.put(group, map);
            }
            map.put(tp.getName(), tp);
        }
        return groups;
    }
    
    public TuningParam getParameter(String code) {
        if (tuningParams != null)
            return tuningParams.get(code);
        return null;
    }
    
    /**
     * A missing parameter reads as 0, but the map must have been built by initParams.
     */
    public int getParameterValue(String code) {
        TuningParam tp = tuningParams.get(code);
        if (tp != null)
            return tp.getCurrVal();
        return 0;
    }

    public TuningParam getElementDataEnable() {
        return tuningParams.get("Element_Data_Transmit_Enable");
    }
    
    public boolean isElementDataEnable() {
        // Throws if ControllerTuningParam.xml did not define this parameter.
        return tuningParams.get("Element_Data_Transmit_Enable").getCurrVal() == 1;
    }
    
    public TuningParam getSensorDataEnable() {
        return tuningParams.get("Sensor_Data_Transmit_Enable");
    }
    
    public boolean isSensorDataEnable() {
        return tuningParams.get("Sensor_Data_Transmit_Enable").getCurrVal() == 1;
    }
    
    public String getSourceTemplateDir() {
        return sourceTemplateDir;
    }
    
   /**
     * Setter for property deviceName.
     * @param deviceName New value of property deviceName.
     */
    public void setDeviceName(String deviceName) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.deviceName = deviceName;
    }

    /**
     * Getter for property deviceName.
     * @return Value of property deviceName.
     */
    public String getDeviceName() {
        return this.deviceName;
    }

    public void setSensBlockParallelPorts(int val) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.sensBlockParallelPorts = val;
    }
    
    public void setForceLpm4InWoP(boolean val) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.forceLpm4InWoP = val;
    }
    
    public boolean isForceLpm4InWoP() {
        return this.forceLpm4InWoP;
    }

    public void setEnableNoiseImmunity(boolean enableNoiseImmunity) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.enableNoiseImmunity = enableNoiseImmunity;
    }

    public boolean isEnableNoiseImmunity() {
        return this.enableNoiseImmunity;
    }
    
    public void setCalibrationAlgorithm(String val) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.calibrationAlgorithm = val;
    }
    
    public String getCalibrationAlgorithm() {
        return this.calibrationAlgorithm;
    }
    
    public void setWakeOnProximitySensor(String tag) {
        CdcDesignCenter.cdcinstance().setModified(true);
        this.wakeOnProxSensor = tag;
    }
    
    public String getWakeOnProximitySensor() {
        return this.wakeOnProxSensor;
    }

    public int getTouchStepSize() {
        return this.touchStepSize;
    }

    public float getNoiseFloorTypical() {
        return this.noiseFloorTyp;
    }

    
    public float getNoiseFloorMax() {
        return this.noiseFloorMax;
    }
    
    public float getNoiseFloorSafetyFactor() {
        return this.noiseFloorSafetyFactor;
    }
    
    public int getSensBlockParallelPorts() {
        return this.sensBlockParallelPorts;
    }


    /**
     *
     * @return All of the controller ports.
     */
    public Collection<Port> getPorts() {
        return ports.values();
    }

    /**
     *
     * @param name The name of the port
     * @return The port, or null if there is none with that name.
     */
    public Port getPort(String name) {
        return ports.get(name);
    }

    /**
     * Given an electrode, return the port to which it is connected.
     * @param elec The electrode
     * @return The controller port to which this electrode connects.
     */
    public Port getElectrodePort(Electrode elec) {
        if (elec == null)
            return null;
        
        // Extract the components of the electrode name
        String sensorName = elec.getSensor().getName();
        String electrodeName = elec.getName();

        for (Connection c : getConnections()) {
            Sensor sensor = (Sensor) c.getTargetBean();
            String elName = c.getTargetEPName();

            // The electrode looked up is unused; the match is by sensor name and electrode name
            // only.
            Electrode e = sensor.getElectrode(elName);
            
            // Compare the components of the button with the endpoint components
            if (sensorName.equals(sensor.getName()) && 
                electrodeName.equals(elName))
                return getPort(c.getSourceEP().getName());
        }

        return null;
    }

    public SensBlock getSensBlock(String name) {
        return sensBlocks.get(name);
    }

    public Collection<SensBlock> getSensBlocks() {
        return sensBlocks.values();
    }

    /**
     * @return The number of ports that can be configured for use.
     */
    public int getUsablePorts() {
        int numUsable = 0;
        for (Port p :  ports.values()) {
            if (p.getUseMode() != Port.UseMode.NOT_CAPTIVATE_PORT && p.getUseMode() != Port.UseMode.RESERVED)
                numUsable++;
        }
        return numUsable;
    }

    /**
     *
     * @return All of the time cycles comprising the system of sensors.
     */
    public Collection<TimeCycle> getTimeCycles() {
        return cycles.values();
    }

    public void clearTimeCycles() {
        CdcDesignCenter.cdcinstance().setModified(true);
        cycles.clear();
    }
    
    /**
     * 
     * @param index The nth time cycle to return
     * @return The index time cycle for all sensors in the system
     */
    public TimeCycle getTimeCycleByIndex(int index) {
        // Index order follows the cycle names' sort order; a negative index throws.
        TimeCycle[] cycleArray = cycles.values().toArray(new TimeCycle[0]);
        if (index < cycleArray.length)
            return cycleArray[index];
        return null;
    }    
    
    public TimeCycle getTimeCycle(String name) {
        return cycles.get(name);
    }

    public void addTimeCycle(TimeCycle cycle) {
        CdcDesignCenter.cdcinstance().setModified(true);
        cycles.put(cycle.getName(), cycle);
    }
    
    /**
     *
     * @return All of the channels that the time cycles define.
     */
    public Collection<Channel> getChannels() {
        ArrayList<Channel> chArray = new ArrayList<Channel>();
        for (TimeCycle tc : cycles.values()) {
            chArray.addAll(tc.getChannels());
        }
        return chArray;
    }

    public Channel getElementChannel(com.ti.msp430.captivate.DataView.Element el) {
        for (Channel ch : getChannels()) {
            if (ch.getElement() == el)
                return ch;
        }
        return null;
    }
    
    /**
     * @return A map of all of the connected sensors
     */
    public TreeMap<String, Sensor> getConnectedSensors() {
        TreeMap<String, Sensor> sensors = new TreeMap<String, Sensor>();
        Vector<Connection> v = getConnections();
        for (Connection c : v) {
            Sensor sensor = (Sensor) c.getTargetBean();
            sensors.put(sensor.getName(), sensor);
        }
        return sensors;
    }

    /**
     * 
     * @return The number of used elements by this system.
     */
    public int getElementCount() {
        int count = 0;
        if (cycles != null) {
            for (TimeCycle t : cycles.values()) {
                count += t.getChannels().size();
            }
        }
        return count;
    }
                
    /**
     * Sort the sensors by electrode count.
     * @param sensors A collection of sensors to evaluate
     * @param selfByRxCount Return variable containing sensors with SELF electrodes and 
     * RX count as the key
     * @param mutualByRxCount Return variable containing sensors with MUTUAL electrodes
     * and RX count as the key
     * @param mutualByTxCount Return variable containing sensors with MUTUAL electrodes
     * and TX count as the key
     */
    private void getSensorsByElectrodeCount(Collection<Sensor> sensors, TreeMap<Integer, ArrayList<Sensor>> selfByRxCount, TreeMap<Integer, ArrayList<Sensor>> mutualByRxCount, TreeMap<Integer, ArrayList<Sensor>> mutualByTxCount) {
        selfByRxCount.clear();
        mutualByRxCount.clear();
        mutualByTxCount.clear();
        
        // Sort the sensors according to their number of electrodes and #rx electrodes.
        for (Sensor s: sensors) {
            int count;
            ArrayList<Sensor> list;
            
            count = s.getElectrodes(Electrode.Direction.RX).size();
            if (s.getCapMode() == Sensor.CapMode.SELF) {
                list = selfByRxCount.get(count);
                if (list == null) {
                    list = new ArrayList<Sensor>();
                    selfByRxCount.put(count, list);
                }
                list.add(s);
            }
            else {
                list = mutualByRxCount.get(count);
                if (list == null) {
                    list = new ArrayList<Sensor>();
                    mutualByRxCount.put(count, list);
                }
                list.add(s);
                
                count = s.getElectrodes(Electrode.Direction.TX).size();
                list = mutualByTxCount.get(count);
                if (list == null) {
                    list = new ArrayList<Sensor>();
                    mutualByTxCount.put(count, list);
                }
                list.add(s);
            }
        }
        
    }
    
    /**
     * Builds lookup maps of the current connections.
     * @param sensorsByName
     * @param electrodesByPort
     * @param portsByElectrode 
     */
    private void buildConnectionMaps(HashMap<String, Sensor> sensorsByName, HashMap<Port, ArrayList<Electrode>> electrodesByPort, HashMap<Electrode, Port> portsByElectrode) {
        sensorsByName.clear();
        electrodesByPort.clear();
        portsByElectrode.clear();
        
        for (Connection c : getConnections()) {
            String portName = c.getSourceEP().getName();
            Port p = ports.get(portName);
            Sensor s = (Sensor) c.getTargetBean();
            Electrode e = s.getElectrode(c.getTargetEPName());

            // The lists are keyed by Port object, and a connection whose port name is no longer in
            // the map is collected under the null key.
            if (false == electrodesByPort.containsKey(p)) {
                electrodesByPort.put(p, new ArrayList<Electrode>());
            }
            electrodesByPort.get(p).add(e);
            portsByElectrode.put(e, p);
            
            sensorsByName.put(s.getName(), s);
        }
    }
    
    /**
     * Given a sensor, what SENS BLK ports would accept connections maintaining its legality 
     * and how many available PORTS are in each block.
     * @param sensor The sensor type whose connectivity is examined.
     * @param electrodesByPort A map of controller port names with a list of the sensor
     * electrodes that are connected to them.
     * @param portsByElectrode A map of sensor electrodes each with a single controller port that it
     * connected to.  Useful for quickly checking if the electrode is connected.
     * @param availablePorts Return list of available ports in an optimal order for 
     * connecting to the electrode
     */
    private void getSensorConnectionMaps(Sensor sensor, Electrode.Direction direction, HashMap<Port, ArrayList<Electrode>> electrodesByPort, HashMap<Electrode, Port>portsByElectrode, ArrayList<Port> availablePorts) {
        // Reverse order makes iteration start at the block with the most free ports, so electrodes
        // go to the emptiest blocks first; ties keep sens block name order.
        TreeMap<Integer, ArrayList<String>> sensBlkByAvailPorts = new TreeMap<Integer, ArrayList<String>>(Collections.reverseOrder());
        TreeMap<String, ArrayList<Port>> portsBySensBlk = new TreeMap<String, ArrayList<Port>>();
        
        buildConnectionMaps(new HashMap<String, Sensor>(), electrodesByPort, portsByElectrode);
        
        Sensor.CapMode sensorCapMode = sensor.getCapMode();

        // This pass builds a set of available capacitive blocks and counts up
        // the number of available ports in each block.  For mutual caps, it
        // also insures that the sensor shares ports with other mutual cap sensors.
        portsBySensBlk.clear();
        sensBlkByAvailPorts.clear();
        for (SensBlock sb : getSensBlocks()) {
            ArrayList<Port> sbPorts = new ArrayList<Port>();
            for (Port p : sb.getPorts()) {
                
                // Skip reserved ports.
                if (p.getUseMode() == Port.UseMode.RESERVED)
                    continue;

                ArrayList connectedElectrodes = electrodesByPort.get(p);
                if (connectedElectrodes == null || connectedElectrodes.isEmpty()) {
                    sbPorts.add(p);
                    continue;
                }
                
                // A port that already has connections is offered only to mutual sensors; self-cap
                // sensors only ever get empty ports.
                if (sensorCapMode == Sensor.CapMode.MUTUAL) {
                    // If it's a mutual cap port being assigned and this port in the sens block already has
                    // at least one connection, then this port
                    // can only be viewed as available if
                    // 1. The connected sensors are other mutual cap sensors
                    // 2. The direction of the current connections is the same as the one being assigned.
                    boolean legalPort = true;
                    Iterator iter = connectedElectrodes.iterator();
                    while(iter.hasNext()) {
                        Electrode e = (Electrode)iter.next();
                        // Sharing a port with another electrode of the same sensor, with a self
                        // sensor, or with the opposite direction makes the port unusable for this
                        // sensor.
                        if (e.getSensor() == sensor || 
                            e.getSensor().getCapMode() != Sensor.CapMode.MUTUAL || 
                            e.getDirection() != direction)
                        {
                            legalPort = false;
                            break;
                        }
                    }                    
                    if (legalPort)
                        sbPorts.add(p);
                }
            }
            portsBySensBlk.put(sb.getName(), sbPorts);
            if (false == sensBlkByAvailPorts.containsKey(sbPorts.size())) {
                ArrayList<String> blocks = new ArrayList<String>();
                sensBlkByAvailPorts.put(sbPorts.size(), blocks);
            }
            sensBlkByAvailPorts.get(sbPorts.size()).add(sb.getName());
        }            

        // Build a list of available ports, starting with the sens blocks
        // that have the most available ports.
        availablePorts.clear();
        Iterator avIter = sensBlkByAvailPorts.values().iterator();
        while (avIter.hasNext()) {
            ArrayList sbList = (ArrayList)avIter.next();
            Iterator sbIterator = sbList.iterator();
            
            while (sbIterator.hasNext()) {
                String sbName = (String)sbIterator.next();
                availablePorts.addAll(portsBySensBlk.get(sbName));
            }
        }            
    }    
        
    /**
     * 
     * @param direction Which electrodes we are assigning: TX or RX
     * @param sensorIter An iterator over the sensors which are grouped by cap type
     * and electrode count.
     * @param e A reference to the exception object which can accept a list
     * of messages.
     * @return True if all of the electrodes were successfully assigned.
     */
    private boolean connectSensorElectrodes(Electrode.Direction direction, Iterator sensorIter, CaptivateException e) {
        CdcDesignCenter.cdcinstance().setModified(true);
        boolean result = true;
        
        HashMap<Port, ArrayList<Electrode>> electrodesByPort = new HashMap<Port, ArrayList<Electrode>>();
        HashMap<Electrode, Port> portsByElectrode = new HashMap<Electrode, Port>();
        ArrayList<Port> availablePorts = new ArrayList<Port>();
        
        // Iterate through all of the electrodes and see if we need to make a connection.   
        // The top level iterator sequences through all of the sensor groups
        while (sensorIter.hasNext()) {
            ArrayList<Sensor> sensors = (ArrayList<Sensor>)sensorIter.next();
            // Iterated over sensors of a particular electrode count size
            for (Sensor s : sensors) {
                StaticInfo.debug("   Sensor " + s.getName(), 1);

                // This needs to be done each time a new sensor is processed since each new connection
                // changes the choices of colliding ports available for connection.
                getSensorConnectionMaps(s, direction, electrodesByPort, portsByElectrode, availablePorts);

                // Reverse the port search order to minimize collisions.
                if (direction == Electrode.Direction.TX) {
                    Collections.reverse(availablePorts);
                }
                
                // One iterator serves all electrodes of the sensor, so a port tried and used or
                // rejected for one electrode is never offered again to the next electrode of the
                // same sensor.
                Iterator portsIterator = availablePorts.iterator();

                for (Electrode elec : s.getElectrodes(direction).values()) {
                    StaticInfo.debug("      Electrode " + elec.getName(), 1);

                    // Check if electrodes are already in a connection
                    if (false == portsByElectrode.containsKey(elec)) {
                        boolean partialResult = false;
                        // Ports are tried in order until one connects; when the iterator runs out,
                        // the electrode is reported as unconnected but the remaining electrodes
                        // and sensors are still attempted.
                        while (false == partialResult && portsIterator.hasNext()) {
                            Port p = (Port)portsIterator.next();
                            StaticInfo.debug("          Try connect " + p.getName(), 1);
                            try {
                                // Illegal candidates throw and are skipped.
                                if (isConnectionLegal(p.getName(), s, elec.getName())) {
                                    partialResult = addConnection(p.getName(), s, elec.getName());
                                }
                            } catch (CaptivateException ex) {
                            }
                        }
                        if (false == partialResult) {
                            e.messages.add(String.format("Could not connect %s:%s. No available controller ports.", s.getName(), elec.getName()));
                            StaticInfo.debug("          ** Could not connect to any available sens block ports", 1);
                            result = false;
                        }
                    }
                    else {
                        StaticInfo.debug("          ** Already connected", 1);
                    }
                }
            }
        }
        // Return true if all connections succeeded, else false
        return result;
    }
    
    /**
     * This method sets up a default connection map between sensor electrodes
     * and the controller ports.
     * @param sensorMap Which sensors need their electrodes connected
     * @return True if all sensors were successfully assigned to legal ports.
     * @throws com.ti.msp430.captivate.DataView.CaptivateException
     */
    public boolean assignSensorElectrodes(TreeMap<String, Sensor> sensorMap) throws CaptivateException {
        CdcDesignCenter.cdcinstance().setModified(true);
        boolean result = true;
        CaptivateException e = new CaptivateException();
        // Reverse order processes sensors with the most electrodes first; e.g. a sensor with 8 RX
        // electrodes is placed before one with 2, while ports are still plentiful.
        TreeMap<Integer, ArrayList<Sensor>> rxSelfCount = new TreeMap<Integer, ArrayList<Sensor>>(Collections.reverseOrder());
        TreeMap<Integer, ArrayList<Sensor>> rxMutualCount = new TreeMap<Integer, ArrayList<Sensor>>(Collections.reverseOrder());
        TreeMap<Integer, ArrayList<Sensor>> txMutualCount = new TreeMap<Integer, ArrayList<Sensor>>(Collections.reverseOrder());
        
        // Sort the sensors according to their number of electrodes and rx electrodes. 
        getSensorsByElectrodeCount(sensorMap.values(), rxSelfCount, rxMutualCount, txMutualCount);
        
        // Create the connections starting with self cap and then handling mutual rx,
        // finally the mutual tx electrodes.
        Electrode.Direction rxDir = Electrode.Direction.RX;
        Electrode.Direction txDir = Electrode.Direction.TX;
        
        StaticInfo.debug("SELF RX", 1);
        Iterator iter = rxSelfCount.values().iterator();
        // &= keeps running all three passes even after a failure, so every unconnectable electrode
        // is collected into one exception.
        result &= connectSensorElectrodes(rxDir, iter, e);

        StaticInfo.debug("MUTUAL RX", 1);
        iter = rxMutualCount.values().iterator();
        result &= connectSensorElectrodes(rxDir, iter, e);

        StaticInfo.debug("MUTUAL TX", 1);
        iter = txMutualCount.values().iterator();
        result &= connectSensorElectrodes(txDir, iter, e);
        
        // On failure the connections made so far stay in place; only the exception reports which
        // electrodes are missing.
        if (!result) {
            throw e;
        }
        return result;
    }
    
    public boolean assignSensorElectrodes() throws CaptivateException {
         return assignSensorElectrodes(getSensors());
    }

    /**
     * Recalculates the time cycles of all connected sensors.
     * @return True if no sensor reported errors.
     * @throws com.ti.msp430.captivate.DataView.CaptivateException with the
     * collected sensor errors
     */
    public boolean calcTimeCycles() throws CaptivateException {
        CdcDesignCenter.cdcinstance().setModified(true);

        boolean result = true;
        CaptivateException e = new CaptivateException();
        // Cycles are replaced before recalculation, so on error the cycles built so far remain in
        // place of the previous ones.
        cycles = new TreeMap<String, TimeCycle>();
        HashMap<String, Sensor> sensorsByName = new HashMap<String, Sensor>();
        HashMap<Port, ArrayList<Electrode>> electrodesByPort = new HashMap<Port, ArrayList<Electrode>>();
        HashMap<Electrode, Port> portsByElectrode = new HashMap<Electrode, Port>();
        buildConnectionMaps(sensorsByName, electrodesByPort, portsByElectrode);
        
        int cycleOffset = 0;
        for (Sensor s : sensorsByName.values()) {
            ArrayList<String> errors = new ArrayList<String>();
            // Each sensor continues from the cycle offset returned by the previous one; order
            // follows HashMap iteration, which is not fixed.
            cycleOffset = s.calcCycles(this, cycleOffset, portsByElectrode, electrodesByPort, errors);
            // Errors from every sensor are gathered before throwing, so all problems are reported
            // together.
            if (errors != null && errors.size() > 0) {
                result = false;
                e.messages.addAll(errors);
            }
        }
        
        if (!result) {
            throw e;
        }
        return result;
    }

    /**
     * 
     * @param portName
     * @return All of the connections associate with the given Controller's port.
     */
    public Collection<Connection> getConnectionsForPort(String portName) {
        ArrayList<Connection> result = new ArrayList<Connection>();
        for (Connection c : getConnections()) {
            if (c.getSourceEP().getName().equals(portName))
                result.add(c);
        }
        return result;
    }

    /**
     * 
     * @param sensor
     * @return True if the sensor is one of the legal sensor types.
     */
    public boolean isSupportedSensorType(Sensor sensor) {
        // The type is the class simple name with every "Sensor" removed, e.g. ProxSensor gives
        // "Prox", compared exactly against the device's list.
        String type = sensor.getClass().getSimpleName().replace("Sensor", "");
        if (legalSensorTypes.contains(type))
            return true;
        
        return false;
    }
    
    /**
     * Find what sensors share the same RX ports the given incoming one shares.
     * @param sensor The sensor
     * @return A list of all of the sensors that share controller ports with the given sensor
     */
    private TreeMap<String, Sensor> findSensorsThatShareRXPorts(Sensor sensor) {
        TreeMap<String, TreeMap<String, Sensor>> sensorsByRxPort = new TreeMap<String, TreeMap<String, Sensor>>();

        for (Object iterationObj : getConnections()) {
            Connection c = (Connection)iterationObj;
            Sensor s2 = (Sensor) c.getTargetBean();
            Electrode e2 = s2.getElectrode(c.getTargetEPName());
            String portName2 = c.getSourceEPName();
            // Only RX electrodes of mutual sensors count as shared ports here; TX and self-cap
            // connections are ignored.
            if (s2.getCapMode() == Sensor.CapMode.MUTUAL && e2.getDirection() == Electrode.Direction.RX) {
                TreeMap<String, Sensor> sensorsSharingPort = sensorsByRxPort.get(portName2);
                if (sensorsSharingPort == null) {
                    sensorsSharingPort = new TreeMap<String, Sensor>();
                    sensorsByRxPort.put(portName2, sensorsSharingPort);
                }
                sensorsSharingPort.put(s2.getName(), s2);
            }
        }
        
        // We now have a mapping of all RX mutual cap RX ports and the sensors
        // that are connected to them.  Build a list of all of the sensors that
        // share these ports.
        TreeMap<String, Sensor> result = new TreeMap<String, Sensor>();
        for (TreeMap<String, Sensor> map : sensorsByRxPort.values()) {
            // The result includes the given sensor itself when it has any mutual RX connection.
            if (map.containsKey(sensor.getName())) {
                result.putAll(map);
            }
        }
        return result;
    }

    /**
     * Checks a connection requested by the user.  Prox TX electrodes are always
     * accepted; all others are checked by isConnectionLegal().
     * 
     * !!! Some errors raised here are not presented to the user!  They can make
     * it to the console.
     * @param portName The name of the sens block controller port
     * @param sensor The connection here
     * @param electrodeName The name of the electrode affiliated with the connection
     * @return A boolean specifying whether the connection is legal
     * @throws com.ti.msp430.captivate.DataView.CaptivateException
     */ 
    public boolean isManualConnectionLegal(String portName, Sensor sensor, String electrodeName) throws CaptivateException {
        if (!isSupportedSensorType(sensor)) {
            CaptivateException cex = new CaptivateException();
            cex.messages.add(String.format("Connection refused. Unsupported sensor type " + sensor.getClass().getSimpleName()));
            throw cex;
        }
        
        // TX electrodes of a ProxSensor bypass every port check, including direction, cap mode and
        // sharing rules; only the sensor type check applies.
        boolean isProxInputElectrode = (sensor instanceof ProxSensor) &&
                                  sensor.getElectrode(electrodeName).getDirection() == Electrode.Direction.TX;
        
        // For any prox inputs, short them around and don't check them for legality.
        if (isProxInputElectrode)
            return true;
        
        return isConnectionLegal(portName, sensor, electrodeName);
    }
    
    /**
     * This tests whether the connection will abide by the constraints of the 
     * requesting sensor and all of the other ones already in place.
     * !!! Some errors raised here are not presented to the user!  They can make
     * it to the console.
     * @param portName The name of the sens block controller port
     * @param sensor The connection here
     * @param electrodeName The name of the electrode affiliated with the connection
     * @return Whether the connection would be legal
     * @throws com.ti.msp430.captivate.DataView.CaptivateException
     */
    public boolean isConnectionLegal(String portName, Sensor sensor, String electrodeName) throws CaptivateException {
        // A locked configuration refuses every connection without raising an exception.
        if (this.isConfigLocked())
            return false;

        CaptivateException cex = new CaptivateException();

        Port port = getPort(portName);
        if (!isSupportedSensorType(sensor)) {
            cex.messages.add(String.format("Connection refused. Unsupported sensor type " + sensor.getClass().getSimpleName()));
            throw cex;
        }

        Electrode e = sensor.getElectrode(electrodeName);       

        // If this is an rx port, won't work for tx.  Vice versa
        if ((e.getDirection() == Electrode.Direction.RX && port.getUseMode() == Port.UseMode.TX_ONLY) ||
            (e.getDirection() == Electrode.Direction.TX && port.getUseMode() == Port.UseMode.RX_ONLY))
        {
            return false;
        }
        
        // The port needs to support the cap mode of the sensor
        if ((sensor.getCapMode() == Sensor.CapMode.SELF && port.getUseMode() == Port.UseMode.MUTUAL_ONLY) ||
            (sensor.getCapMode() == Sensor.CapMode.MUTUAL && port.getUseMode() == Port.UseMode.SELF_ONLY))
        {
            return false;
        }

        // Find all the sensors that share the same RX ports as this one.
        TreeMap<String, Sensor> conflictingSensors = findSensorsThatShareRXPorts(sensor);

        // Each connection needs to be examined for conflicts now that it has changed. 
        for (Object iterationObj : getConnections()) {
            Connection c = (Connection)iterationObj;
            // Is this connection a user port that is affected by the new connection?
            if (portName.equals(c.getSourceEPName())) {
                Sensor s2 = (Sensor) c.getTargetBean();
                Electrode e2 = s2.getElectrode(c.getTargetEPName());
                
                // Does this sensor correspond to the sensor in this connection?
                if (s2 == sensor) {
                    cex.messages.add(String.format("Connection refused. Cannot share ports from the same sensor"));
                    throw cex; 
                }
                else if (s2.getCapMode() == Sensor.CapMode.SELF ||
                         sensor.getCapMode() == Sensor.CapMode.SELF) 
                {
                    cex.messages.add(String.format("Connection refused. Cannot share SELF sensor ports"));
                    throw cex;
                }

                if (e2.getDirection() != e.getDirection()) {
                    cex.messages.add(String.format("Connection refused. Cannot share TX and RX ports"));
                    throw cex;
                }
                // By requiring that TX ports are unique, we can associate the actual controller RX electrode with 
                // the sensor in use.
                else if (e.getDirection() == Electrode.Direction.TX && conflictingSensors.containsKey(s2.getName())) {
                    cex.messages.add(String.format("Connection refused. Cannot share TX ports when sensors also share RX ports"));
                    throw cex;
                }
            }
        }

        // The connection is good
        return true;
    }
    
    //----- Methods overriding methods in CdcBaseBean ------
    
     /**
     * Check the sensors if this type of connection is doable.
     *
     * @param source
     * @return True if a sensor electrode and controller port can be connected.
     */
    @Override
    public boolean validateSourceConnection(Object source) {
        Connection conn = (Connection) source;
        
        // Some Controller EPs are not able to be used by the GUI and won't have connections, 
        // just reject them out of hand.
        if (conn.getSourceEP().getDataType() == 6) {
            return false;
        }
        else if (conn.getSourceEP().getDataType() == 5) {
            try {
                // The target of a controller port connection is a sensor.
                Sensor sensor = (Sensor)conn.getTargetBean();
                String portName = conn.getSourceEPName();
                return isManualConnectionLegal(portName, sensor, conn.getTargetEPName());
            } catch (CaptivateException e) {
                for (String s : e.messages) {
                    StaticInfo.debug(s, 0);
                }
                return false;            
            }
        }
        else {
            return super.validateSourceConnection(conn);    
        }
    }

    
    /**
     * Controller specific config checks.  There are none at present.
     *
     * @return Always true.
     */
    public boolean validateStatus(ArrayList<String> messages) {
        // Always reports the controller configuration as valid and adds no messages.
        return true;
    }
    
    /**
     * A port is also the output endpoint for the controller.
     *
     * @return A list of all of the controller's ports names
     */
    @Override
    protected String[] getOutputNames() {
        // Port names in TreeMap key order; getOutputTypes, getOutputSides and getOutputSideIndexes
        // rely on the same order so array entries line up.
        return ports.keySet().toArray(new String[0]);
    }

    /**
     * An output type exists for every port 
     *
     * @return A list of the endpoint data types corresponding to the
     * controller's ports list.
     */
    @Override
    protected int[] getOutputTypes() {
        int i=0;
        int[] types = new int[ports.size()];

        for (Port p : ports.values()) {
            // The type codes here are what validateSourceConnection tests for, so both places must
            // change together.
            if (p.getUseMode()== Port.UseMode.NOT_CAPTIVATE_PORT)
                types[i] = 6;
            else
                types[i] = 5;
            i++;
        }
        return types;
    }

    /**
     * A port is also the output endpoint for the controller.
     *
     * @return A list of the sides corresponding to the controller ports.
     */
    @Override
    protected String[] getOutputSides() {
        if (devicePackage == null)
            return null;
        
        int i=0;
        String[] sides = new String[ports.size()];
        
        for (Port p : ports.values()) {
            String pin = p.getPackagePin();
            // Entries are null for pins the package does not know; the order matches
            // getOutputNames() because both walk the same sorted ports map.
            sides[i] = devicePackage.getSideForPin(pin);
            i++;
        }
        return sides;
    }

    /**
     * The index returned is the integer spot for the port along
     * it's side based on the actual package spots for the side.
     *
     * @return An index corresponding to the controller's ports list
     * indicating the relative spot this port occupies on the side,
     * right/bottom -> left/top
     */
    @Override
    protected int[] getOutputSideIndexes() {
        if (devicePackage == null)
            return null;
        
        int i=0;
        int[] index = new int[ports.size()];

        for (Port p : ports.values()) {
            String pin = p.getPackagePin();
            // Assumes every port pin is on the package; a pin with no side makes side.equals
            // throw. readXmlConfig reports such pins but still adds the port.
            String side = devicePackage.getSideForPin(pin);
            ArrayList<String> sidePins = devicePackage.getPins(side);
            int j = sidePins.indexOf(pin);
            // Pins on the top and right sides are counted from the other end, giving the
            // right/bottom to left/top order; e.g. with 10 pins on the right, pin list index 2
            // becomes 10-1-2 = 7.
            if (side.equals("top") || side.equals("right"))
                j = sidePins.size()-1 - j;
            index[i] = j;
            i++;
        }
        return index;
    }

    public TimeCycle getTimeCycleBySensorIndex(int sensorIndex, int timeCycleIndex) {
        TreeMap<String, Sensor> sensors = getConnectedSensors();
        for (Sensor s : sensors.values()) {
            // Sensor ids are assigned by getSensors() in name order over displayed sensors, while
            // this searches only connected sensors, so an id matches only if getSensors() has
            // numbered that sensor.
            if (s.getId() == sensorIndex) {
                return s.getTimeCycleByIndex(timeCycleIndex);
            }
        }
        return null;
    }

    /**
     * *************** EVENT LISTENER METHODS *******************
     */
    @Override
    public synchronized boolean elementDataEvent(ElementDataEvent e) {
        if (e.eventType == ElementDataEvent.DATA_EV) {
            TimeCycle cycle = getTimeCycleBySensorIndex(e.sensorId, e.timeCycleId);
            if (cycle != null) {
                Channel channel = cycle.getChannelByIndex(e.elementId);
                // Stale or out-of-range ids from the device are dropped here;
                // getTimeCycleBySensorIndex and getChannelByIndex return null rather than throw,
                // and the event reports false.
                if (channel != null) {
                    channel.setTouch(e.touchState);
                    channel.setProx(e.proxState);
                    channel.setCount(e.count);
                    channel.setLta(e.lta);
                    return HidDataLogger.logData(channel);
                }
            }
        }
        return false;
    }

    @Override
    public synchronized void elementDataUpdate() {
        
    }

    @Override
    public void addNotify() {
        try {
            // Time cycles are recalculated before registering for data events so incoming element
            // data can find its channels.
            calcTimeCycles();
        } catch (CaptivateException ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
        }
        ElementDataQueue.addListener(this);
    }

    @Override
    public void removeNotify() {
        ElementDataQueue.removeListener(this);
    }
    
    @Override
    public void deleteConnections() {
        super.deleteConnections();
        // Time cycles depend on the connections, so every delete variant clears them; they are
        // rebuilt by calcTimeCycles.
        clearTimeCycles();
    }

    @Override
    public void deleteConnections(BaseBean target) {
        super.deleteConnections(target);
        clearTimeCycles();
    }
    
    @Override
    public void deleteConnection(String sourceEPName, BaseBean targetBean, String targetEPName) {
        super.deleteConnection(sourceEPName, targetBean, targetEPName);
        clearTimeCycles();
    }

    @Override
    public void deleteConnection(Object source) {
        super.deleteConnection(source);
        clearTimeCycles();
    }

    //-------------------- File IO methods ------------------------
    public void saveConnectionCsv(File csvFile) {
        FileWriter owriter=null;
        
        try {
            StaticInfo.debug(String.format("Writing %s", csvFile.getAbsolutePath()), 1);
            
            // Will overwrite an existing file by default
            owriter = new FileWriter(csvFile.getAbsoluteFile());
            BufferedWriter out = new BufferedWriter(owriter);
            
            out.write("Sensor, Electrode, MCU Pin, Package Pin");
            out.newLine();
            // The header is flushed on its own, for a port list without connections.
            out.flush();
            
            for (Port p : getPorts()) {
                for (Connection c : getConnectionsForPort(p.getName())) {
                    Sensor s = (Sensor) c.getTargetBean();
                    if (s != null) {
                        String elec = c.getTargetEPName();
                        out.write(String.format("%s,%s,%s,%s", s.getName(), elec, p.getName(), p.getPackagePin()));
                        out.newLine();
                        // Flushed after each row since the BufferedWriter itself is never closed.
                        out.flush();
                    }
                }            
            }
        } catch (IOException ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (owriter != null)
                    owriter.close();
            } catch (IOException ex) {
                Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
