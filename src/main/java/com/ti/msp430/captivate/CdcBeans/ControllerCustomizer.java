/*
 * Builds the Swing customizer for a Controller bean. A row of option groups (device, compile-time
 * options, low power mode, target communications) sits above a tabbed pane. The tabs are
 * connection config, scan time estimate, channel bar chart, channel table, user data and one tab
 * per tuning parameter group. Widget actions go through actionPerformed and write straight into
 * the customized Controller, and picking another device reloads the controller from that device's
 * device.xml. In tuning mode, activateTabs registers only the tabs being shown as listeners on
 * ElementDataQueue and UserDataQueue; it runs again on tab changes, on addNotify and when tuning
 * mode flips. setObject creates every widget the other methods use, so it must run first;
 * removeNotify unregisters listeners and saves the plot properties.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DcBeanWrapperEvent;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.HtmlLinkLabel;
import com.ti.msp430.captivate.CdcBeans.Controller.CommunicationInterface;
import com.ti.msp430.captivate.CdcBeans.Controller.LpmMode;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HtmlLocalLabel;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.HidEvents.UserDataQueue;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * ControllerCustomizer is the customizer GUI for Controller beans.
 */
public class ControllerCustomizer extends CdcBaseBeanCustomizer 
implements ActionListener, ItemListener, DocumentListener, ChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in step with controllerXmlPaths: entry i is the device directory name whose device.xml
	 * path is entry i of the other list.
	 */
	private transient ArrayList<String> controllerOptions;
	private transient ArrayList<String> controllerXmlPaths;	

	/**
	 * Its items are controllerOptions in the same order, so its selected index also indexes
	 * controllerXmlPaths.
	 */
	private transient JComboBox controllerComboBox;
	private transient JCheckBox enableNoiseImmunity;
	private transient HtmlLinkLabel showDeviceDataSheet;
	private transient JTabbedPane tabbedPane;
	private transient JPanel plotPanel;
	/**
	 * Assigned by both addTimeEstimatorChart and addChannelBarChart; the bar chart runs later, so
	 * after setObject this holds the bar chart tab, which is what activateTabs compares against.
	 */
	private transient JPanel plotTabPanel;
	private transient ChannelBarPlotter chPlotter;
	private transient JPanel timeEstPlotPanel;
	private transient TimeEstimatorPlotter timeEstPlotter;

	private transient JPanel targetCommPanel;
	private transient JCheckBox connectButton;
	private transient JCheckBox logButton;

	private transient JComboBox commInterfaceComboBox;
	private transient JComboBox lpmModeComboBox;
	private transient JCheckBox forceLpm4InWoP;

	private transient JComboBox sensorComboBox;
	private transient JComboBox calibrationComboBox;

	private transient JPanel configTabPanel;
	private transient ControllerConfig controllerConfig;

	private transient JPanel chTablePanel;
	private transient JPanel chTableTabPanel;
	private transient ChannelTable chTable;

	private transient JPanel userDataTabPanel;
	private transient UserDataOscilloscopePlotter userDataPlotter;


	/**
	 * Kept in step with tuningTabPanels: entry i of that list is the tab holding entry i here, and
	 * activateTabs relies on the shared index.
	 */
	private transient ArrayList<TuningPanel> tuningPanels;
	private transient ArrayList<JPanel> tuningTabPanels;

	public void ControllerCustomizer() {
	}

	/**
	 * Rebuilds both device lists from scratch by scanning the device directory; if that directory
	 * does not exist both lists stay empty and the device box has no items.
	 */
	public void buildControllerOptions() {
		controllerOptions = new ArrayList<String>();
		controllerXmlPaths = new ArrayList<String>();

		File cdir = new File(CdcDesignCenter.cdcinstance().getDeviceDir());
		if (cdir.exists()) {
			/* fill the controller lists */
			File[] dirs = cdir.listFiles();
			// Sorted by File's natural path ordering, which fixes the order the devices appear in
			// the combo box.
			Arrays.sort(dirs);
			for (File dir : dirs) {
				// Only subdirectories containing a device.xml are listed; plain files and other
				// directories are skipped because the built path never exists for them.
				File configFile = new File(dir.getAbsolutePath() + "/device.xml");
				if (configFile.exists()) {
					controllerXmlPaths.add(configFile.getAbsolutePath());
					controllerOptions.add(dir.getName());
				}
			}
		}
	}

	public void initConfigOptions() {
		Controller controller = (Controller) customizedBean;
		// Called again after a device reload, so the documentation link follows the controller's
		// current device name.
		showDeviceDataSheet.setLink("http://www.device-docs.example/product/" + controller.getDeviceName());
	}

	/**
	 * addChannelBarChart is used to create the Bar-Chart in the customizer and
	 * add it to the tabbed panel
	 */
	private void addChannelBarChart(Dimension maximumSize) {
		Controller controller = (Controller) customizedBean;

		plotPanel = new JPanel();
		plotPanel.setLayout(new GridLayout(1, 1));

		// One properties file per controller name under the project's .plotProps folder;
		// removeNotify saves the plotter's settings back to it.
		String plotPropsName = String.format("%s/.plotProps/%s_BarPlot.props",
				DesignCenter.instance().getProjectPath(), controller.getName());
		chPlotter = ChannelBarPlotter.displayChannelPlot(plotPanel,
				controller.getChannels(), plotPropsName);

		JPanel jp = new JPanel();
		JToolBar jtb = new JToolBar("Channel Bar Chart - " + controller.getName());
		jtb.add(plotPanel);
		jp.add(jtb, BorderLayout.PAGE_START);

		// With the 950x400 size passed by setObject, the toolbar's minimum is 475x200 and the plot
		// panel is fixed at 930x380, leaving a 20-pixel margin inside the toolbar.
		Dimension minSize = new Dimension(maximumSize.width / 2, maximumSize.height / 2);
		jtb.setPreferredSize(maximumSize);
		jtb.setMinimumSize(minSize);
		Dimension panelSize = new Dimension(maximumSize.width - 20, maximumSize.height - 20);
		plotPanel.setPreferredSize(panelSize);
		plotPanel.setMinimumSize(panelSize);

		// This reassignment replaces the time estimate tab stored here earlier, so activateTabs
		// matches this bar chart tab.
		plotTabPanel = new JPanel();
		plotTabPanel.add(jp,"Center");

		tabbedPane.addTab("Channel Bar Chart", plotTabPanel);
	}

	/**
	 * addTimeEstimatorChart is used to create the bar-chart in the customizer
	 * that displays the time taken to perform scans and execute algorithms, and
	 * add it to the tabbed panel
	 */
	private void addTimeEstimatorChart(Dimension maximumSize) {
		Controller controller = (Controller) customizedBean;

		timeEstPlotPanel = new JPanel();
		timeEstPlotPanel.setLayout(new GridLayout(1, 1));

		//Initial plotting of time estimates
		updateTimeEstimatorPlot(controller);

		JPanel jp = new JPanel();
		JToolBar jtb = new JToolBar("Scan Time Estimate");
		jtb.add(timeEstPlotPanel);
		jp.add(jtb, BorderLayout.PAGE_START);

		Dimension minSize = new Dimension(maximumSize.width / 2, maximumSize.height / 2);
		jtb.setPreferredSize(maximumSize);
		jtb.setMinimumSize(minSize);

		Dimension panelSize= new Dimension(maximumSize.width - 20, maximumSize.height - 20);
		timeEstPlotPanel.setPreferredSize(panelSize);
		timeEstPlotPanel.setMinimumSize(panelSize);

		// Stored in the shared plotTabPanel field only briefly; addChannelBarChart runs next and
		// overwrites it.
		plotTabPanel = new JPanel();
		plotTabPanel.add(jp,"Center");

		tabbedPane.addTab("Scan Time Estimate", plotTabPanel);	
	}

	/**
	 * addChannelTable is used to create the Table in the customizer and add it
	 * to the tabbed panel
	 */
	private void addChannelTable(Dimension maximumSize) {
		Controller controller = (Controller) customizedBean;

		chTablePanel = new JPanel();
		chTablePanel.setLayout(new GridLayout(1, 1));

		// Built from the current channel set; cdcBeanWrapperUpdate resets it with initDisplay when
		// the controller's channels change.
		chTable = new ChannelTable(controller.getChannels());
		chTablePanel.add(chTable);

		JPanel jp = new JPanel();
		JToolBar jtb = new JToolBar("Channel Table - " + controller.getName());
		jtb.add(chTablePanel);
		jp.add(jtb, BorderLayout.PAGE_START);

		Dimension minSize = new Dimension(maximumSize.width / 2, maximumSize.height / 2);
		jtb.setPreferredSize(maximumSize);
		jtb.setMinimumSize(minSize);
		Dimension panelSize = new Dimension(maximumSize.width - 20, maximumSize.height - 20);
		chTablePanel.setPreferredSize(panelSize);
		chTablePanel.setMinimumSize(panelSize);

		chTableTabPanel = new JPanel();
		chTableTabPanel.add(jp, "Center");
		tabbedPane.addTab("Channel Table", chTableTabPanel);
	}

	/**
	 * Adds the "User Data" tab: a plot of the user data frames, fed while the tab is shown.
	 */
	private void addUserDataPlot(Dimension maximumSize) {
		Controller controller = (Controller) customizedBean;

		JPanel userDataPanel = new JPanel();
		userDataPanel.setLayout(new GridLayout(1, 1));
		String plotPropsName = String.format("%s/.plotProps/%s_UserDataPlot.props",
				DesignCenter.instance().getProjectPath(), controller.getName());
		// The plotter only receives frames while activateTabs has registered it with
		// UserDataQueue.
		userDataPlotter = UserDataOscilloscopePlotter.displayPlot(userDataPanel, plotPropsName);

		JPanel jp = new JPanel();
		JToolBar jtb = new JToolBar("User Data - " + controller.getName());
		jtb.add(userDataPanel);
		jp.add(jtb, BorderLayout.PAGE_START);

		jtb.setPreferredSize(maximumSize);
		jtb.setMinimumSize(new Dimension(maximumSize.width / 2, maximumSize.height / 2));
		Dimension panelSize = new Dimension(maximumSize.width - 20, maximumSize.height - 20);
		userDataPanel.setPreferredSize(panelSize);
		userDataPanel.setMinimumSize(panelSize);

		userDataTabPanel = new JPanel();
		userDataTabPanel.add(jp, "Center");
		tabbedPane.addTab("User Data", userDataTabPanel);
	}

	/**
	 * addTuningPanel is used to create a tuning parameter panel in the
	 * customizer and add it to the tabbed panel
	 */
	private void addTuningPanel(String panelName, Dimension maximumSize, TreeMap<String, TuningParam> params) {
		Controller controller = (Controller) customizedBean;

		TuningPanel tuningPanel = new TuningPanel(params);
		// The panel and its tab (added below) are appended in the same call, which keeps the two
		// lists index-aligned.
		tuningPanels.add(tuningPanel);

		JPanel jp = new JPanel();
		JToolBar jtb = new JToolBar(panelName + " Parameters - " + controller.getName());
		jtb.add(tuningPanel);
		jp.add(jtb, BorderLayout.PAGE_START);

		// Unlike the other tabs, the tuning panel itself takes the full size with no 20-pixel
		// margin.
		tuningPanel.setPreferredSize(maximumSize);
		tuningPanel.setMinimumSize(maximumSize);

		JPanel tuningPanelTabPanel = new JPanel();
		tuningTabPanels.add(tuningPanelTabPanel);
		tuningPanelTabPanel.add(jp, "Center");
		tabbedPane.addTab(panelName, tuningPanelTabPanel);
	}

	private void addConfigPanel(Dimension maximumSize) {
		configTabPanel = new JPanel();
		configTabPanel.setLayout(new GridLayout(1, 1));

		// setTuningMode and updateControllerSettings later switch this panel between editable and
		// read-only.
		controllerConfig = new ControllerConfig();
		configTabPanel.add(controllerConfig);

		tabbedPane.addTab("Configure Connections", configTabPanel);
	}

	/**
	 * Initialize the contents of the Wake On Proximity Sensor combo box.
	 * 
	 * @param controller
	 */
	private void initWakeOnProxSensorComboBox(Controller controller) {
		// Read before the reset below, because the reset clears the controller's sensor. The name
		// is restored only if a sensor with that exact name still exists. Example: saved "Prox1"
		// with sensors {Button, Prox1} gives items None, Button, Prox1 with Prox1 selected and
		// stored; if Prox1 is gone, None stays selected and the controller keeps null.
		String sensorName = controller.getWakeOnProximitySensor();

		sensorComboBox.removeAllItems();
		sensorComboBox.addItem("None");
		sensorComboBox.setSelectedItem("None");
		controller.setWakeOnProximitySensor(null);

		for (String sensor : controller.getSensors().keySet()) {
			sensorComboBox.addItem(sensor);
			if (sensor.equals(sensorName)) {
				sensorComboBox.setSelectedItem(sensor);
				controller.setWakeOnProximitySensor(sensor);
			}
		}
	}

	/**
	 * Builds the whole customizer around the bean passed in; every widget field is created here,
	 * so the other methods of this class depend on it having run.
	 */
	public void setObject(Object obj) {

		super.setObject(obj);
		this.setPreferredSize(new Dimension(1035, 600));

		Controller controller = (Controller) customizedBean;

		JPanel wrapperPanel = new JPanel();
		wrapperPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Shared constraints for the four option groups, placed left to right in row 0 at gridx 0
		// to 3.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 1;
		c.gridheight = 1;

		addChildComponent(wrapperPanel, 0, 0, 1, 1);

		// Controller Configuration
		JPanel deviceConfigPanel = new JPanel();
		deviceConfigPanel.setBorder(BorderFactory.createTitledBorder("Configuration"));
		deviceConfigPanel.setLayout(new BoxLayout(deviceConfigPanel, BoxLayout.Y_AXIS));

		c.gridx = 0;
		c.gridy = 0;

		wrapperPanel.add(deviceConfigPanel, c);

		JPanel nameEntryPanel = new JPanel();
		nameEntryPanel.setLayout(new BoxLayout(nameEntryPanel, BoxLayout.X_AXIS));

		JLabel typeLabel = new JLabel("Device");
		nameEntryPanel.add(typeLabel);
		nameEntryPanel.add(Box.createHorizontalGlue());

		// Must run before the combo box is created, since the box is filled from
		// controllerOptions.
		buildControllerOptions();
		controllerComboBox = new JComboBox(controllerOptions.toArray());
		// The selection is made before the listener is attached, so showing the current device
		// does not trigger a reload.
		controllerComboBox.setSelectedItem(controller.getName());        
		controllerComboBox.addActionListener(this);
		nameEntryPanel.add(controllerComboBox);
		deviceConfigPanel.add(nameEntryPanel);

		JPanel urlPanel = new JPanel();
		urlPanel.setLayout(new BoxLayout(urlPanel, BoxLayout.X_AXIS));
		showDeviceDataSheet = new HtmlLinkLabel("Show Device Documentation", "http://www.device-docs.example/product/" + controller.getDeviceName());
		urlPanel.add(showDeviceDataSheet);
		deviceConfigPanel.add(urlPanel);

		initConfigOptions();

		// Compile Time Options.

		String htmlSearchPath = new File(CdcDesignCenter.cdcinstance().getSensorDir()).getAbsolutePath();

		JPanel compileOptionsPanel = new JPanel();
		compileOptionsPanel.setBorder(BorderFactory.createTitledBorder("Compile Time Options"));
		compileOptionsPanel.setLayout(new BoxLayout(compileOptionsPanel, BoxLayout.Y_AXIS));

		JPanel noiseImmunityPanel = new JPanel();
		noiseImmunityPanel.setLayout(new BoxLayout(noiseImmunityPanel, BoxLayout.X_AXIS));

		HtmlLocalLabel enableNoiseImmunityLabel = new HtmlLocalLabel("Enable Noise Immunity", 
				CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/EnableNoiseImmunity.html"));
		noiseImmunityPanel.add(enableNoiseImmunityLabel);
		noiseImmunityPanel.add(Box.createHorizontalGlue());

		enableNoiseImmunity = new JCheckBox();
		enableNoiseImmunity.addActionListener(this);
		// JCheckBox.setSelected fires no action event, so initializing the box here does not write
		// back to the controller.
		enableNoiseImmunity.setSelected(controller.isEnableNoiseImmunity());
		noiseImmunityPanel.add(enableNoiseImmunity);
		compileOptionsPanel.add(noiseImmunityPanel);

		JPanel calibrationPanel= new JPanel();
		calibrationPanel.setLayout(new BoxLayout(calibrationPanel, BoxLayout.X_AXIS));

		HtmlLocalLabel calibrationLabel = new HtmlLocalLabel("Calibration Algorithm", 
				CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/CalAlgSelect.html"));
		calibrationComboBox = new JComboBox();
		calibrationComboBox.addItem("Standard");
		calibrationComboBox.addItem("Maximum_Offset");
		// A non-editable JComboBox ignores an item not in its list, so any other stored value
		// leaves "Standard" shown without changing the controller.
		calibrationComboBox.setSelectedItem(controller.getCalibrationAlgorithm());
		calibrationComboBox.addActionListener(this);
		calibrationPanel.add(calibrationLabel);
		calibrationPanel.add(Box.createHorizontalGlue());
		calibrationPanel.add(calibrationComboBox);
		compileOptionsPanel.add(calibrationPanel);                

		JPanel wakeOnProxPanel = new JPanel();
		wakeOnProxPanel.setLayout(new BoxLayout(wakeOnProxPanel, BoxLayout.X_AXIS));

		HtmlLocalLabel wakeOnProxLabel = new HtmlLocalLabel("Wake On Proximity Sensor", 
				CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/WakeOnProx_Mode.html"));
		sensorComboBox = new JComboBox();
		// Filled before the listener is attached, so building the list does not pass through
		// actionPerformed.
		initWakeOnProxSensorComboBox(controller);
		sensorComboBox.addActionListener(this);
		wakeOnProxPanel.add(wakeOnProxLabel);
		wakeOnProxPanel.add(Box.createHorizontalGlue());
		wakeOnProxPanel.add(sensorComboBox);
		compileOptionsPanel.add(wakeOnProxPanel);                

		c.gridx = 1;
		c.gridy = 0;
		wrapperPanel.add(compileOptionsPanel, c);

		// Low Power Mode Options
		JPanel lpmOptionsPanel = new JPanel();
		lpmOptionsPanel.setBorder(BorderFactory.createTitledBorder("Low Power Mode Options"));
		lpmOptionsPanel.setLayout(new BoxLayout(lpmOptionsPanel, BoxLayout.Y_AXIS));

		JPanel lpmPanel = new JPanel();
		lpmPanel.setLayout(new BoxLayout(lpmPanel, BoxLayout.X_AXIS));

		HtmlLocalLabel lpmLabel = new HtmlLocalLabel("Low Power Mode", CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/LPMSelect.html"));
		lpmPanel.add(lpmLabel);
		lpmPanel.add(Box.createHorizontalGlue());

		String[] availableLpmModes = { "LPM0", "LPM3" };
		lpmModeComboBox = new JComboBox(availableLpmModes);
		// The listener is attached before the selection below, and JComboBox.setSelectedItem fires
		// an action event even when the item is unchanged. The stored mode therefore goes back
		// through actionPerformed, which rewrites it and, for LPM3 with a UART interface, shows
		// the error and falls back to LPM0.
		lpmModeComboBox.addActionListener(this);
		switch (controller.getLpmMode()) {
		case LPM0:
			lpmModeComboBox.setSelectedItem("LPM0");
			break;
		case LPM3:
			lpmModeComboBox.setSelectedItem("LPM3");
			break;
		}

		lpmPanel.add(lpmModeComboBox);

		lpmOptionsPanel.add(lpmPanel);

		JPanel forceLpm4Panel = new JPanel();
		forceLpm4Panel.setLayout(new BoxLayout(forceLpm4Panel, BoxLayout.X_AXIS));

		HtmlLocalLabel forceLpm4Label = new HtmlLocalLabel("Force LPM4 in Wake-on-Prox Mode", 
				CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/ForceLPM4WoP.html"));        
		forceLpm4Panel.add(forceLpm4Label);
		forceLpm4Panel.add(Box.createHorizontalGlue());

		forceLpm4InWoP = new JCheckBox();
		forceLpm4InWoP.addActionListener(this);
		forceLpm4InWoP.setSelected(controller.isForceLpm4InWoP());
		forceLpm4Panel.add(forceLpm4InWoP);

		lpmOptionsPanel.add(forceLpm4Panel);

		c.gridx = 2;
		c.gridy = 0;

		wrapperPanel.add(lpmOptionsPanel, c);

		// Target Communications Options
		targetCommPanel = new JPanel();
		targetCommPanel.setBorder(BorderFactory.createTitledBorder("Target Communications"));
		targetCommPanel.setLayout(new BoxLayout(targetCommPanel, BoxLayout.Y_AXIS));

		JPanel connectLabelPanel = new JPanel();
		connectLabelPanel.setLayout(new BoxLayout(connectLabelPanel, BoxLayout.X_AXIS));
		JLabel connectedLabel = new JLabel("Connected");
		connectLabelPanel.add(connectedLabel);
		connectLabelPanel.add(Box.createHorizontalGlue());

		connectButton = new JCheckBox();
		connectButton.addActionListener(this);
		// Shows the live HID connection state rather than a value stored on the controller.
		connectButton.setSelected(CdcDesignCenter.cdcinstance().isHidConnected());
		connectLabelPanel.add(connectButton);

		targetCommPanel.add(connectLabelPanel);

		JPanel logButtonPanel = new JPanel();
		logButtonPanel.setLayout(new BoxLayout(logButtonPanel, BoxLayout.X_AXIS));
		JLabel logLabel = new JLabel("Data Logging");
		logLabel.setToolTipText("Log element and sensor data to CSV files in workspace");
		logButtonPanel.add(logLabel);
		logButtonPanel.add(Box.createHorizontalGlue());

		logButton = new JCheckBox();
		logButton.addActionListener(this);
		// Reflects whether recording is already running when the customizer opens.
		logButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
		logButtonPanel.add(logButton);

		targetCommPanel.add(logButtonPanel);

		JPanel commInterfacePanel = new JPanel();
		commInterfacePanel.setLayout(new BoxLayout(commInterfacePanel, BoxLayout.X_AXIS));

		HtmlLocalLabel commInterfaceLabel = new HtmlLocalLabel("Communication Interface", 
				CdcDesignCenter.getFrame(), new File(htmlSearchPath + "/CommInterfaceSelect.html"));
		// The order of this array is the index mapping used in actionPerformed: 0 UART, 1
		// BULK_I2C, 2 REGISTER_I2C, 3 NONE; change both together.
		String[] availableInterfaces = { "UART", "BULK_I2C", "REGISTER_I2C", "NONE" };
		commInterfaceComboBox = new JComboBox(availableInterfaces);
		// Attached before the selection below, so the stored interface is written back through
		// actionPerformed. A UART interface with LPM3 already stored also triggers the LPM0
		// fallback there.
		commInterfaceComboBox.addActionListener(this);

		switch (controller.getCommunicationInterface()) {
		case UART:
			commInterfaceComboBox.setSelectedItem("UART");
			break;
		case BULK_I2C:
			commInterfaceComboBox.setSelectedItem("BULK_I2C");
			break;
		case REGISTER_I2C:
			commInterfaceComboBox.setSelectedItem("REGISTER_I2C");
			break;
		case NONE:
			commInterfaceComboBox.setSelectedItem("NONE");
			break;
		}

		commInterfacePanel.add(commInterfaceLabel);
		commInterfacePanel.add(Box.createHorizontalGlue());
		commInterfacePanel.add(commInterfaceComboBox);

		targetCommPanel.add(commInterfacePanel);

		c.gridx = 3;
		c.gridy = 0;
		wrapperPanel.add(targetCommPanel, c);


		//Add Tabbed Panel 
		JPanel tabPanel = new JPanel();

		tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.X_AXIS));

		addChildComponent(tabPanel, 0, 1, 3, 1, 1);

		tabbedPane = new JTabbedPane();
		tabPanel.add(tabbedPane);
		// One size shared by every tab so they all lay out alike.
		Dimension maximumSize = new Dimension(950, 400);

		//Add the various tabs to the customizer
		addConfigPanel(maximumSize);
		addTimeEstimatorChart(maximumSize);
		addChannelBarChart(maximumSize);
		addChannelTable(maximumSize);
		addUserDataPlot(maximumSize);
		// Created before the loop below, because addTuningPanel appends to both lists.
		tuningTabPanels = new ArrayList<JPanel>();
		tuningPanels = new ArrayList<TuningPanel>();

		@SuppressWarnings("unchecked")
		TreeMap<String, TreeMap<String, TuningParam>> tuningParamsByGroup = controller.getTuningParamsByGroup();
		// One tab per group, added after the fixed tabs in the map's key order.
		for( String group : tuningParamsByGroup.keySet())
		{
			addTuningPanel(group, maximumSize, tuningParamsByGroup.get(group));
		}

		// Attached only after every tab exists: adding the first tab changes the selection, and
		// activateTabs would otherwise run while the tuning lists and later plotters are still
		// null.
		tabbedPane.addChangeListener(this);

		addEmptySpace();
		validate();

		// Defer the chart repaints so that the charts are fully rendered.
		SwingUtilities.invokeLater(new Runnable() {
			public synchronized void run() {
				chPlotter.repaint();
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public synchronized void run() {
				timeEstPlotter.repaint();
			}
		});

		// Runs last because it touches the connect box, the option widgets, controllerConfig and
		// the tab listeners, all created above.
		setTuningMode(isTuningMode());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent e) {
		textFieldUpdate(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent e) {
		textFieldUpdate(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e) {
		textFieldUpdate(e);
	}

	/**
	 * textFieldUpdate
	 * 
	 * @param e
	 */
	private void textFieldUpdate(DocumentEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() instanceof AbstractButton) {
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The base class handles the event first; the branches below only react to this class's
		// own widgets.
		super.actionPerformed(e);
		if (e.getSource() == controllerComboBox) {
			// Reloads only if the chosen device differs from the controller's current one.
			updateControllerSettings((Controller) customizedBean);
		} else if (e.getSource() == enableNoiseImmunity) {
			((Controller) customizedBean).setEnableNoiseImmunity(enableNoiseImmunity.isSelected());
		} else if (e.getSource() == sensorComboBox) {
			Controller controller = (Controller) customizedBean;
			// The selection is null while the box is emptied during a refill; the "None" entry
			// maps to no sensor.
			if (sensorComboBox.getSelectedItem() != null) {
				if (sensorComboBox.getSelectedItem().equals("None")) {
					controller.setWakeOnProximitySensor(null);
				} else {
					controller.setWakeOnProximitySensor((String) sensorComboBox.getSelectedItem());
				}
			}
		} else if (e.getSource() == calibrationComboBox) {
			Controller controller = (Controller) customizedBean;
			if (calibrationComboBox.getSelectedItem() != null) {
				controller.setCalibrationAlgorithm((String) calibrationComboBox.getSelectedItem());
			}
		} else if (e.getSource() == connectButton) {
			if (connectButton.isSelected()) {
				CdcDesignCenter.cdcinstance().HidConnect();
			} else {
				CdcDesignCenter.cdcinstance().HidDisconnect();
			}
		} else if (e.getSource() == logButton) {
			if (logButton.isSelected()) {
				CdcDesignCenter.cdcinstance().startRecording();
				// Re-reads the recording state, so a start that did not take effect leaves the box
				// unchecked.
				logButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
			} else
				CdcDesignCenter.cdcinstance().stopRecording();
		} else if (e.getSource() == forceLpm4InWoP) {
			((Controller) customizedBean).setForceLpm4InWoP(forceLpm4InWoP.isSelected());
		} else if (e.getSource() == lpmModeComboBox) {
			Controller controller = (Controller) customizedBean;
			// Index 0 is LPM0 and 1 is LPM3, matching the availableLpmModes array built in
			// setObject.
			switch (lpmModeComboBox.getSelectedIndex()) {
			case 0:
				controller.setLpmMode(LpmMode.LPM0);
				break;
			case 1:
				// LPM3 and UART are kept mutually exclusive; the interface branch below checks the
				// same pair from the other side.
				if (controller.getCommunicationInterface() == CommunicationInterface.UART) {
					StaticInfo
					.error(this,
							"Cannot set LPM mode to LPM3 when communication interface is UART. Setting LPM mode to LPM0.");
					// The box does not fire again while it is firing, so LPM0 is stored here.
					lpmModeComboBox.setSelectedIndex(0);
					controller.setLpmMode(LpmMode.LPM0);
				} else {
					controller.setLpmMode(LpmMode.LPM3);
				}
				break;
			}
		} else if (e.getSource() == commInterfaceComboBox) {
			Controller controller = (Controller) customizedBean;
			switch (commInterfaceComboBox.getSelectedIndex()) {
			case 0:
				controller.setCommunicationInterface(CommunicationInterface.UART);
				// Sanity check: can not have UART and LPM3.
				if (controller.getLpmMode() == LpmMode.LPM3) {
					StaticInfo
					.error(this,
							"Cannot set communication interface to UART when LPM mode to set to LPM3. Setting LPM mode to LPM0.");
					// Selecting index 0 on the LPM box fires that box's own action event, whose
					// branch above stores LPM0 on the controller; that is how the mode changes
					// here.
					lpmModeComboBox.setSelectedIndex(0);
				}
				break;
			case 1:
				// The box is still firing for this selection, so re-selecting the same item raises
				// no second event.
				commInterfaceComboBox.setSelectedItem("BULK_I2C");
				controller.setCommunicationInterface(CommunicationInterface.BULK_I2C);
				break;
			case 2:
				commInterfaceComboBox.setSelectedItem("REGISTER_I2C");
				controller.setCommunicationInterface(CommunicationInterface.REGISTER_I2C);
				break;
			case 3:
				commInterfaceComboBox.setSelectedItem("NONE");
				controller.setCommunicationInterface(CommunicationInterface.NONE);
				break;
			}
		}
	}

	/**
	 * Reloads the controller from the selected device's device.xml only when the selected name
	 * differs from the controller's name or the name is null. Repeated calls from addNotify and
	 * onAccept with an unchanged selection therefore only flip the cursor. Example: controller "A"
	 * and box "B" loads B's file, then refreshes the lock state, the config display and the
	 * documentation link.
	 */
	protected void updateControllerSettings(Controller controller) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		String controllerName = controllerComboBox.getSelectedItem().toString();
		// Relies on controllerXmlPaths being index-aligned with the box's items.
		String configFile = controllerXmlPaths.get(controllerComboBox.getSelectedIndex());
		if (controller.getName() == null || !controllerName.equals(controller.getName())) {
			controller.processInitialStateFile(configFile);
			// Locked configurations become read-only right after loading; setTuningMode applies
			// the same lock rule.
			controllerConfig.setReadOnly(controller.isConfigLocked());
			controllerConfig.initDisplay();
			initConfigOptions();
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Replaces any earlier plotter with a fresh one built from the controller's current time
	 * estimator. It runs at tab creation and on every activateTabs call, so the estimate follows
	 * setting changes.
	 */
	protected void updateTimeEstimatorPlot(Controller controller) {
		// Add / recreate plotter to panel if not already there
		if(timeEstPlotter != null)
			timeEstPlotPanel.remove(timeEstPlotter);
		String timeEstPlotName = String.format("%s/.plotProps/%s_TimeEstPlot.props",
				DesignCenter.instance().getProjectPath(), controller.getName());
		timeEstPlotter = TimeEstimatorPlotter.displayPlot(timeEstPlotPanel, 
				controller.getTimeEstimator(), timeEstPlotName);
		validate();
		repaint();
	}

	public boolean isCancellable() {
		// Always false; widget changes are written to the controller as they happen rather than
		// held for accept.
		return false;
	}

	/**
	 * Applies any pending device choice, then notifies property listeners. PropertyChangeSupport
	 * does not suppress an event whose old and new values are both null, so listeners are always
	 * called.
	 */
	public void onAccept() {
		updateControllerSettings((Controller) customizedBean);
		pcs.firePropertyChange("", null, null);
	}

	public void addNotify() {
		// The base setup runs first; then any device change is applied and the data listeners for
		// the shown tab are registered once the panel is displayable.
		super.addNotify();
		updateControllerSettings((Controller) customizedBean);
		activateTabs();
	}

	public void removeNotify() {
		// Listeners are removed before the plot settings are saved, so no new data reaches the
		// plotters while they are being stored.
		deactivateTabs();
		chPlotter.saveProperties();    		
		timeEstPlotter.saveProperties();
		userDataPlotter.saveProperties();
		super.removeNotify();
	}

	/**
	 * Removes every data-queue listener and deactivates every tuning panel, whether or not it was
	 * active; activateTabs calls this first so that only the shown tabs end up registered.
	 */
	protected void deactivateTabs() {
		// Deactivate notification of new data to graphs / charts.
		ElementDataQueue.removeListener(chPlotter);
		ElementDataQueue.removeListener(chTable);
		UserDataQueue.removeListener(userDataPlotter);

		// Deactivate all tuning tabs.
		for (TuningPanel p : tuningPanels) {
			p.deactivate();
		}
	}

	/**
	 * Recomputes which tab receives live data. The data plots and table are registered only in
	 * tuning mode, while tuning panels are activated in either mode with the mode passed in.
	 */
	protected void activateTabs() {

		// First, deactivate all tabs.
		deactivateTabs();

		// Activate the tab that is currently being shown, if possible.
		// If there are no currently shown tabs detected here that provide
		// listener functionality, try again during change listener event.
		Component c = tabbedPane.getSelectedComponent();

		if (isTuningMode()) {
			// Either the selected tab matches or the plot already reports showing; both checks
			// cover a change event that arrives before the new tab is displayed.
			if ((c == plotTabPanel) || chPlotter.isShowing()) {
				ElementDataQueue.addListener(chPlotter);
			}
			if ((c == chTableTabPanel) || chTable.isShowing()) {
				ElementDataQueue.addListener(chTable);
			}
			if ((c == userDataTabPanel) || userDataPlotter.isShowing()) {
				UserDataQueue.addListener(userDataPlotter);
			}
		}
		
		// Records the panels activated through isShowing, so the index-matched pass below does not
		// activate one a second time.
		ArrayList<TuningPanel> activatedPanels = new ArrayList<TuningPanel>();

		for (TuningPanel p : tuningPanels) {
			if (p.isShowing()) {
				p.activate(this.isTuningMode());
				activatedPanels.add(p);
			}
		}
		
		int index = 0;
		for(JPanel tuningPane : tuningTabPanels) {
			// Catches a selected tuning tab that does not report showing yet. Example: if the
			// third tuning tab is selected but not showing, index 2 matches and tuningPanels entry
			// 2 is activated.
			if( c == tuningPane && !activatedPanels.contains(tuningPanels.get(index))) {
				tuningPanels.get(index).activate(this.isTuningMode());
			}
			index++;
		}
		// Replotted on every activation so the estimate reflects the latest controller settings.
		updateTimeEstimatorPlot((Controller) customizedBean);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent e) {
		// Only the tabbed pane's own selection changes trigger reactivation.
		if (e.getSource() == tabbedPane) {
			activateTabs();
		}
	}

	public void setTuningMode(boolean state) {
		// The base class stores the mode first; everything below reads it back through
		// isTuningMode.
		super.setTuningMode(state);
		
		// Make sure that connection to the device is set appropriately for the
		// desired tuning mode state.
		if (isTuningMode()) {
			// setSelected fires no action event, so this updates the box only and does not call
			// HidConnect or HidDisconnect from here.
			connectButton.setSelected(true);
			activateTabs();
		} else {
			connectButton.setSelected(false);
			deactivateTabs();
		}

		// Update the GUI per the tuning state.
		boolean editable = !isTuningMode();
		nameField.setEnabled(editable);
		controllerComboBox.setEnabled(editable);
		enableNoiseImmunity.setEnabled(editable);
		sensorComboBox.setEnabled(editable);
		calibrationComboBox.setEnabled(editable);
		// A locked configuration is read-only in both modes; an unlocked one is read-only only
		// while tuning. Example: unlocked and not tuning gives an editable panel.
		if (((Controller) customizedBean).isConfigLocked()) {
			controllerConfig.setReadOnly(true);
		} else {
			controllerConfig.setReadOnly(!editable);
		}
	}

	/* 
	 * The concrete controller has changed in the controller customizer, 
	 * so during a cdcBeanWrapperUpdate event, reset the underlying GUI 
	 * components which depend on the concrete controller.
	 */
	public void cdcBeanWrapperUpdate(DcBeanWrapperEvent event) {
		// After the base update, every widget built from the controller's channels or sensors is
		// refreshed from the current bean.
		super.cdcBeanWrapperUpdate(event);
		Controller controller = (Controller) customizedBean;
		controllerConfig.initDisplay();
		chPlotter.chgConfiguration(controller.getChannels());
		chTable.initDisplay(controller.getChannels());
		// Re-filters the wake-on-proximity choice against the new sensor set, clearing it on the
		// controller if that sensor no longer exists.
		initWakeOnProxSensorComboBox(controller);
		
		// Lays out again and repaints so the rebuilt widgets are shown.
		validate();
		repaint();
	}
}
