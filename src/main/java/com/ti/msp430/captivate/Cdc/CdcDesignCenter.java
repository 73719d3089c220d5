/*
 * Main application window for the capacitive touch designer. It extends the generic design center
 * with two HID links: a sensor data interface and a debug interface on interface number 1, which
 * carries the mode command that selects UART or I2C packets. run() is the message loop that drains
 * the HID event queues and pushes updates to listeners and the GUI. Saving, importing, exiting and
 * creating a frame all disconnect HID first. main() either starts that loop or hands a batch file
 * to CdcBatchFileCommandProcessor.
 */
package com.ti.msp430.captivate.Cdc;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.BaseBeans.CompositeBean;
import com.ti.msp430.Common.Directory;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.BeanBoxFrame;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.DesignCenter.TabbedToolBar;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.HidEvents.CdcHidInterface;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.HidEvents.SensorDataPacketHidInterface;
import com.ti.msp430.captivate.HidEvents.SensorDataQueue;
import com.ti.msp430.captivate.HidEvents.TrackpadDataQueue;
import com.ti.msp430.captivate.HidEvents.TuningParamDataQueue;
import com.ti.msp430.captivate.HidEvents.UserDataQueue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class CdcDesignCenter extends DesignCenter implements Runnable
{
	// serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * When set, the main frame is repainted so that the display can reflect the new mode.
     */
    private boolean tuningMode = false;
    /**
     * When true, run() discards all pending element, user, sensor and trackpad data on each pass
     * instead of dispatching it.
     */
    private boolean ignoreSensorDataEvents = false;

    private JMenuItem connectMenu, disconnectMenu;

    /**
     * Relative default paths. processCommandLineArgs replaces each one when the matching tagged
     * argument is given.
     */
    private String deviceDir = "DeviceConfig";
    private String sensorDir = "SensorConfig";
    private String sourceDir = "DeviceConfig";
    /**
     * Base names for the CSV recording files; startRecording appends a timestamp and ".csv".
     */
    private final String elementFile = "elementDataLog";
    private final String userDataFile = "userDataLog";
    private final String sensorFile = "sensorDataLog";
    private final String trackpadFile = "trackpadDataLog";

    private final SensorDataPacketHidInterface hidInterface;
    private final CdcHidInterface debugHidInterface;

    /**
     * Recomputed in initToolBox from the presence of TrackPad.txt in the device directory, and
     * read by CdcTabbedToolBar to hide trackpad beans.
     */
    private boolean SUPPORT_TRACKPAD = true;
    
    
    
    public boolean isTrackPadSupported(){
    	return SUPPORT_TRACKPAD;
    }
    
    class CdcTabbedToolBar extends TabbedToolBar {

        public CdcTabbedToolBar(Component parent, String toolBoxLocation)  {
            super(parent, toolBoxLocation);
        }

        /**
         * Drops any bean class whose name contains "TrackPad" when trackpads are unsupported. All
         * other classes go to the base toolbar.
         */
        protected void addBeanInfoInstance(String className){
        	if(SUPPORT_TRACKPAD==false && className.contains("TrackPad")){
        		return;
        	}
            super.addBeanInfoInstance(className);
        }
    }

    protected TabbedToolBar initToolBox() {
		// The flag is reset and then set from the file check before the toolbar is constructed, so
		// any addBeanInfoInstance call made while building it sees the final value.
		SUPPORT_TRACKPAD = false;
        if(new File(getDeviceDir() + "/TrackPad.txt").exists()) {
        	SUPPORT_TRACKPAD = true;
        }        
        return new CdcTabbedToolBar(this.mainFrame, BEAN_PKG);
    }    

    /**
     * Ignore or use sensor data event
     * @param ignoreSensorDataEvents ignore when true
     */
    public void setIgnoreSensorDataEvents(boolean ignoreSensorDataEvents)
    {
        this.ignoreSensorDataEvents = ignoreSensorDataEvents;
    }

    /**
     * Runs the message loop
     */
    public void run()
    {
        boolean payloadReceived;
        int cyclesNoPayload = 0;

        // Runs until the thread is interrupted: queues are serviced on every pass, even when
        // disconnected, so GUI updates keep being processed.
        while (!Thread.currentThread().isInterrupted()) {
            // While disconnected, each pass sleeps 500 ms but still falls through to service the
            // queues, so queued GUI updates keep flowing.
            if (!isHidConnected()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Logger.getLogger(CdcDesignCenter.class.getName()).log(Level.SEVERE, null, ex);
                    // Restores the interrupt flag that sleep cleared, so the while condition ends
                    // the loop after the current pass.
                    Thread.currentThread().interrupt();
                }
            }

            // Start with no payload
            payloadReceived = false;

            // Queues are cleared before the dispatch block, and the same flag then skips that
            // block, so ignored data never reaches listeners. Tuning data is never purged.
            if (ignoreSensorDataEvents) {
                // Purge all pending sensor data
                ElementDataQueue.clear();
                UserDataQueue.clear();
                SensorDataQueue.clear();
                TrackpadDataQueue.clear();
            }

            // Service tuning data queue
            if (TuningParamDataQueue.notifyListeners(Integer.MAX_VALUE)) {
                // A tuning payload also counts here, so it alone can trigger the sensor
                // data-update notifications below whenever sensor events are not being ignored.
                payloadReceived = true;
            }

            // Notify listeners of new data received over the wire
            TuningParamDataQueue.notifyListenersDataUpdate();

            // GUI updates are processed once per pass unconditionally, and again after a payload
            // once listeners have produced their updates.
            GuiUpdateQueue.processAll();

            if (ignoreSensorDataEvents == false) {
                // Process sensor event elements
                if (ElementDataQueue.notifyListeners(100)) {
                    payloadReceived = true;
                }


                // Process sensor events
                if (SensorDataQueue.notifyListeners(100)) {
                    payloadReceived = true;
                }
                
                if(TrackpadDataQueue.notifyListeners(100)) {
                	payloadReceived=true;
                }

                // Process user data
                if (UserDataQueue.notifyListeners(100)) {
                    payloadReceived = true;
                }

                // We've received a new full data packet
                if (payloadReceived) {
                    // Data-update notifications go to all four sensor queues together, after every
                    // queue has dispatched its events, so listeners see one complete packet.
                    ElementDataQueue.notifyListenersDataUpdate();
                    SensorDataQueue.notifyListenersDataUpdate();
                    TrackpadDataQueue.notifyListenersDataUpdate();
                    UserDataQueue.notifyListenersDataUpdate();
                    GuiUpdateQueue.processAll();
                    cyclesNoPayload = 0;
                }
            }
        }
    }

    public CdcDesignCenter()
    {
        super("com/ti/msp430/captivate/Cdc/appSettings");

        // Always show novice mode by default
        showAdvancedMode = false;

        // Create our hid interface
        hidInterface = new SensorDataPacketHidInterface();
        // The debug interface uses interface number 1, separate from the sensor data interface.
        debugHidInterface = new CdcHidInterface();
        debugHidInterface.setInterfaceNum(1);
        // Set the bean background image
        DcBeanWrapper.BACKGROUND_IMAGE_URL = getClass().getResource("/com/ti/msp430/captivate/Cdc/images/BeanBackground.png");
    }

    

    protected void onFileExit()
    {
        // Disconnect HID if we are currently connected
        HidDisconnect();

        // Continue with exit
        super.onFileExit();
    }

    /**
     * Called before the settings are saved to project file
     * @param settings settings map to maintain
     */
    protected void collectSettings(HashMap settings)
    {
       super.collectSettings(settings);
    }
    public boolean makeWorkspace(){
    	File wsDir = new File(getWorkspace());
    	// mkdirs returns true only if it created the directory, so an existing workspace is left
    	// untouched and the method returns false. Once the directory is created it returns true,
    	// even if locating or copying the example projects failed; those errors are only logged.
    	if(wsDir.mkdirs()){
    		try{
	    		// Resolves the folder holding this class's code source (the jar or class root).
	    		// The example workspace is expected beside it under example_projects.
	    		File srcLocation = new File(CdcDesignCenter.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
	    		File srcDir = new File(srcLocation.getParent()+"/example_projects/CaptivateDesignCenterWorkspace");
	    		
	    		if(srcDir.exists()){
	    			   Directory.copy(srcDir, wsDir);
	    		}
    		}catch (URISyntaxException ex) {
                        Logger.getLogger(CdcDesignCenter.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException e2) {
					Logger.getLogger(CdcDesignCenter.class.getName()).log(Level.SEVERE, null, e2);
				}
    		return true;
    	}
    	return false;
    }


    protected void applySettings(HashMap settings)
    {
        super.applySettings(settings);
    }

    public void saveDesign(File file)
    {
        // Disconnect from the device since changing HID device activity
        HidDisconnect();
        // Save design to project file
        super.saveDesign(file);
    }

    
    protected void onFileLocalImport()
    {
       HidDisconnect();
       super.onFileLocalImport();
    }
    
    protected void createFrame(BeanBoxFrame existingFrame, CompositeBean bean) 
    {
     // disconnect Hid before new frame is created
     HidDisconnect();
     
     super.createFrame(existingFrame,bean);
    }

    /**
     * Instance convenience
     */
    public static CdcDesignCenter cdcinstance() { return (CdcDesignCenter)instance(); }

    public boolean isRecording() { return HidDataLogger.isRecording(); }

    public void startRecording()
    {
        if (!isRecording()) {
            String projectPath = this.getProjectPath();
            // All four files share one timestamp with the pattern _yyyy_MM_dd_HH_mm_ss, so the
            // files of one session sort and group together in the project directory. Calling it
            // while already recording does nothing.
            String dateTime = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date());
            String prefix = projectPath + File.separator;
            // Start our recording
            HidDataLogger.startRecording(new File(String.format("%s%s%s.csv", prefix, elementFile, dateTime)),
                                         new File(String.format("%s%s%s.csv", prefix, sensorFile, dateTime )),
                                         new File(String.format("%s%s%s.csv", prefix, userDataFile, dateTime)),
                                         new File(String.format("%s%s%s.csv", prefix, trackpadFile, dateTime))
                                         );
        }
    }

    public void stopRecording()
    {
        if (isRecording()) {
            HidDataLogger.stopRecording();
        }
    }

    public void setTuningMode(boolean tuningMode)
    {
        this.tuningMode = tuningMode;
        mainFrame.repaint();
    }

    public boolean isTuningMode() { return tuningMode; }
    
    public String getDeviceDir(){ return deviceDir; }
    
    public String getSensorDir(){ return sensorDir; }

    public String getSourceDir() { return sourceDir; }

    /**
     * Hid interface convenience
     */
    public CdcHidInterface getHidInterface() { return hidInterface; }

    protected void processCommandLineArgs() {
        super.processCommandLineArgs();
        String s;

        s = StaticInfo.getTaggedValue("-device_dir");
        // An empty result means the tag was not given, and the default directory stays in place.
        // The same holds for the two checks below.
        if (!s.equals("")) { deviceDir = s; }

        s = StaticInfo.getTaggedValue("-sensor_dir");
        if (!s.equals("")) { sensorDir = s; }

        s = StaticInfo.getTaggedValue("-source_dir");
        if (!s.equals("")) { sourceDir = s; }


    }

    /**
     * Checks whether all displayed sensors are connected.
     * @return true if all the sensors are connected
     */
    private boolean allSensorsConnected() {
       // Only Sensor beans among the displayed beans are checked. Any sensor with a nonzero count
       // of unconnected endpoints gives false, and no sensors at all gives true.
       for (BaseBean bb : DcBeanWrapper.getDisplayedBeans()) {
            if (bb instanceof Sensor) {
                 DcBeanWrapper dcbw = DcBeanWrapper.getWrapper(bb);
               if (dcbw.getNumberUnconnectedEP() != 0)
                 return false;
            }
        }      
       return true;
    }

    private void setTargetCommunicationInterface() {
        // Set MSP430 communication format
        byte[] communicationCmd = new byte[]{(byte)0x48, (byte)0x42, (byte)0x20,
                                          (byte)0x4D, (byte)0x4F, (byte)0x44, (byte)0x45, (byte)0x20,
                                          (byte)0x50, (byte)0x41, (byte)0x43, (byte)0x4B, (byte)0x45,
                                          (byte)0x54, (byte)0x20, (byte)0x55, (byte)0x41, (byte)0x52,
                                          (byte)0x54}; // HB MODE PACKET UART
        // The UART command is the default. Only BULK_I2C replaces it, so any other interface value
        // sends the UART form.
        if (Controller.instance().getCommunicationInterface() == Controller.CommunicationInterface.BULK_I2C) {
                                           communicationCmd = new byte[]{(byte)0x48, (byte)0x42, (byte)0x20,
                                          (byte)0x4D, (byte)0x4F, (byte)0x44, (byte)0x45, (byte)0x20,
                                          (byte)0x50, (byte)0x41, (byte)0x43, (byte)0x4B, (byte)0x45,
                                          (byte)0x54, (byte)0x20, (byte)0x49, (byte)0x32, (byte)0x43}; // HB MODE PACKET I2C
        }
        // The mode command goes out on the debug interface, not the sensor data interface.
        debugHidInterface.sendData(communicationCmd);
    }

    public void HidConnect() {
        // Unconnected sensors only produce a warning; the connection attempt continues.
        if (allSensorsConnected() == false) {
            StaticInfo.warning("There are unconnected sensor elements. Please verify all sensor connections to the MSP430 controller.");
        }
        // Without the sensor data interface there is no connection, so the debug interface is
        // not opened and no mode command is sent.
        if (!getHidInterface().connect()) {
            setHidConnectionStatus(false);
            return;
        }
        // The debug interface is connected without checking its result. The reported status below
        // reflects only the sensor data interface.
        debugHidInterface.connect();
        setTargetCommunicationInterface();
        setHidConnectionStatus(isHidConnected());
    }

    public void HidDisconnect() {
        getHidInterface().disconnect();
        debugHidInterface.disconnect();
        // Status is read back from the interface rather than set to false, so the menu matches the
        // actual link state.
        setHidConnectionStatus(isHidConnected());
    }
    
    public void setHidConnectionStatus(boolean b)
    {
        if (b == true)
            setStatus("HID connected");
        else
            setStatus("HID disconnected");
        // Requires makeAppSpecificMenu to have created both menu items. Exactly one of Connect and
        // Disconnect is enabled at a time.
        connectMenu.setEnabled(b == false);
        disconnectMenu.setEnabled(b == true);
    }

    public boolean isHidConnected() {
        return getHidInterface().isConnected();
    }

    protected void makeEditMenu(JMenuBar menuBar)
    {
        super.makeEditMenu(menuBar);
        // Copy and paste are removed from the Edit menu and disabled. updateUI disables them again
        // after the base refresh, so they stay off.
        editMenu.remove(copy);
        copy.setEnabled(false);
        editMenu.remove(paste);
        paste.setEnabled(false);
    }

    protected void updateUI()
    {
        super.updateUI();
        copy.setEnabled(false);
        paste.setEnabled(false);
    }

    protected void makeAppSpecificMenu(JMenuBar menuBar)
    {
        JMenu connectionMenu = new JMenu("Communications");
        connectionMenu.setMnemonic('C');
        menuBar.add(connectionMenu);
        // Connect
        connectMenu = createMenuItem("Connect", 'C', 0, new ActionListener() { public void actionPerformed(ActionEvent ev) { HidConnect(); }}, connectionMenu);
        // Disconnect
        disconnectMenu = createMenuItem("Disconnect", 'D', 0, new ActionListener() { public void actionPerformed(ActionEvent ev) { HidDisconnect(); }}, connectionMenu);
        // The initial state is disconnected, matching setHidConnectionStatus(false).
        connectMenu.setEnabled(true);
        disconnectMenu.setEnabled(false);
        // Interface Settings
        createMenuItem("Settings", 'S', 0, new ActionListener() { public void actionPerformed(ActionEvent ev) { CommSettingsDialog dlg = new CommSettingsDialog(); } }, connectionMenu);

    }

    public void preSetVisibleActions() {
        // Select the sensor tab
        getToolBar().setSelectedTab("Sensors");
    }

    public static void main(String args[])
    {
        // First use english formatting for text boxes
        Locale.setDefault(Locale.ENGLISH);
        
        // Change look and feel to a more modern look
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // Nimbus is applied only if installed. Otherwise the default look and feel stays,
                // and any failure is logged without stopping startup.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CdcDesignCenter.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Initialize Java Bean Instantiator
        Beans.setDesignTime(true);
        StaticInfo.setArgs(args);
        StaticInfo.init();

        CdcDesignCenter cdc = new CdcDesignCenter();
        cdc.init();
        ToolTipManager.sharedInstance().setDismissDelay(12000);

        // In interactive mode run() executes on the main thread and returns only when the loop is
        // interrupted. In batch mode the file named by -batch is processed instead and the loop
        // never starts.
        if (!cdc.isBatchMode()) {
            cdc.run();
        }
        else {
            File batch_file = new File(StaticInfo.getTaggedValue("-batch"));
            new CdcBatchFileCommandProcessor().execute(batch_file);
        }
    }
}
