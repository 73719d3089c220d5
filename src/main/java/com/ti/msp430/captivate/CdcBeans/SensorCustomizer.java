/*
 * Builds the editing panel for a Sensor bean. The top area holds capacitive mode, element count,
 * electrode Tx/Rx combination, connection and logging checkboxes, fault flags and a position
 * display. Below it, a tabbed pane shows a bar chart, an oscilloscope, a channel table, an SNR
 * panel and one tab per tuning-parameter group. setObject creates every widget and must run before
 * the other methods, which dereference those fields. Control edits go through actionPerformed and
 * stateChanged into updateElectrodeComboBox and updateSensorSettings, which rewrite the sensor
 * only outside tuning mode. Live data reaches displays through ElementDataQueue, subscribed by
 * activateTabs and unsubscribed by deactivateTabs as the panel is shown, tabs change or the mode
 * flips.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DcBeanWrapperEvent;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.SNR.SnrPanel;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Customizer for GUI used to specify properties for Sensor element of Captivate Application
 *
 */
public class SensorCustomizer extends CdcBaseBeanCustomizer implements
        ActionListener,
        ChangeListener,
        ItemListener,
        DocumentListener {

    private static final long serialVersionUID = 1L;

    // MAIN TAB
    protected transient JPanel commAndFlagPanel;
    protected transient JPanel leftPanel;
    protected transient JPanel sensPositionPanel;
    protected transient JPanel bottomPanel;
    protected transient JPanel sensCfgPanel;
    protected transient JPanel targetCommPanel;
    protected transient JCheckBox connectButton;
    protected transient JCheckBox logButton;
    protected transient JButton elementTxRxConfigButton;
    protected transient JComboBox capModeComboBox;
    protected transient JSpinner numButtonsSpinner;
    protected transient SpinnerNumberModel numButtonsSpinnerModel;
    protected transient JComboBox electrodeComboBox;


    // TUNING TAB
    //
    // bottom tabbed pane
    protected transient JTabbedPane tabbedPane;

    private transient JPanel chPlotTabPanel;                        //Channel Bar Chart
    private transient JPanel chPlotPanel;
    private transient ChannelBarPlotter chPlotter;

    private transient JPanel oscPlotTabPanel; 						//Channel Oscilloscope Plot
    private transient JPanel oscPlotPanel;
    private transient ChannelOscilloscopePlotter oscPlotter;

    private transient JPanel chTableTabPanel;                       //Channel Table
    private transient JPanel chTablePanel;
    private transient ChannelTable chTable;

    private transient JPanel snrCalcTabPanel;                       //SNR
    private transient JPanel snrCalcPanel;
    private transient SnrPanel snrCalc;
    
    /**
     * Stays null until addSensorPositionComponent supplies a display; updateSensorSettings calls
     * into it, so that call must happen before settings are applied outside tuning mode.
     */
    protected transient SensorPositionDisplay sensorPositionDisplay = null;
    protected transient SensorFaultFlagDisplay sensorFaultFlagDisplay = null;
    /**
     * Legal Tx/Rx combinations, in the same order as the items of electrodeComboBox, so a combo
     * index selects the matching entry here.
     */
    private transient List<Sensor.TxRxCombination> combinations = null;
    
    /**
     * Filled in step with tuningTabPanels, one entry per parameter group, so index i in both lists
     * refers to the same group; activateTabs relies on this pairing.
     */
    private transient ArrayList<TuningPanel> tuningPanels;               //Tuning Parameters
    private transient ArrayList<JPanel> tuningTabPanels;               //Tuning Parameters  (need to keep track of these as well, so we can de-activate their contents on tab switch);

    public void SensorCustomizer() {
    }

    /**
     * Loads the sensor's current state into the controls. SELF is selected first and replaced only
     * when the sensor is MUTUAL, so any other mode shows as SELF.
     */
    protected void setConfigValues() {
        Sensor sensor = (Sensor) this.customizedBean;

        // capacitive mode combo box
        this.capModeComboBox.setSelectedItem("SELF");
        if (sensor.getCapMode() == Sensor.CapMode.MUTUAL) {
            this.capModeComboBox.setSelectedItem("MUTUAL");
        }

        // A sensor with no elements yet shows 1, e.g. size 0 becomes max(0, 1) = 1.
        Integer numElements = new Integer(sensor.getElements().size());
        numElements = Math.max(numElements, 1); // min 1 element
        this.numButtonsSpinner.setValue(numElements);
    }

    /**
     * Writes the control values back to the sensor, then refreshes the displays that depend on its
     * layout; does nothing at all while in tuning mode.
     */
    protected void updateSensorSettings() {
        Sensor sensor = (Sensor) this.customizedBean;
        if (!this.isTuningMode()) {
            Sensor.CapMode capMode = Sensor.CapMode.SELF;
            // Any selection other than "MUTUAL" maps to SELF.
            if (this.capModeComboBox.getSelectedItem().equals("MUTUAL")) {
                capMode = Sensor.CapMode.MUTUAL;
            }

            int numElements = (Integer) this.numButtonsSpinner.getValue();
            // Index -1 means the combo is empty (no legal combination), in which case the elements
            // are left as they are but the displays below are still refreshed.
            if (this.electrodeComboBox.getSelectedIndex() >= 0) {
                Sensor.TxRxCombination combination = this.combinations.get(this.electrodeComboBox.getSelectedIndex());
                sensor.configureSensorElements(capMode, numElements, combination.tx, combination.rx);
            }

            //Updated displays that depend on sensor config
            sensorFaultFlagDisplay.initSensorConfig();
            sensorPositionDisplay.initSensorConfig();
            // Old and new values are both null, so PropertyChangeSupport does not drop the event
            // as unchanged and listeners always receive it.
            super.pcs.firePropertyChange("", null, null); // force tree update
            this.validate();
            this.repaint();
        }
    }

    /**
     * Add sensor position component to the top, center panel
     *
     * @param sensorPositionDisplay
     */
    protected void addSensorPositionComponent(SensorPositionDisplay sensorPositionDisplay) {
        // Placed in the centre of sensPositionPanel, which setObject puts in grid column 2 of this
        // customizer.
        this.sensorPositionDisplay = sensorPositionDisplay;
        this.sensPositionPanel.add(this.sensorPositionDisplay, BorderLayout.CENTER);
    }

    /**
     * Creates the bar chart tab, whose plot settings persist per sensor in a props file. For
     * project path "/work/proj" and sensor "keypad", the file is
     * "/work/proj/.plotProps/keypad_BarPlot.props".
     */
    private void addChannelBarChart(Dimension tabbedPaneDimension) {
        Sensor sensor = (Sensor) this.customizedBean;

        chPlotPanel = new JPanel();
        chPlotPanel.setLayout(new GridLayout(1, 1));
        
        // Use Automatic plotProps
        String propertyFileName = String.format("%s/.plotProps/%s_BarPlot.props", DesignCenter.instance().getProjectPath(), sensor.getName());
        chPlotter = ChannelBarPlotter.displayChannelPlot(chPlotPanel, sensor.getChannels(), propertyFileName);

        //Toolbar Panel (to wrap chPlotPanel)
        JPanel toolbarPanel = new JPanel();
        JToolBar chatToolbar = new JToolBar("Channel Bar Chart - " + sensor.getName());
        chatToolbar.add(chPlotPanel);
        toolbarPanel.add(chatToolbar, BorderLayout.PAGE_START);

        Dimension bottomPaneDimension;
        // Half the tab size serves as the toolbar minimum, e.g. 950x400 gives 475x200.
        bottomPaneDimension = new Dimension(tabbedPaneDimension.width / 2, tabbedPaneDimension.height / 2);
        chatToolbar.setPreferredSize(tabbedPaneDimension);

        //Set min size
        chatToolbar.setMinimumSize(bottomPaneDimension);

        //Adjust plotDimension
        Dimension plotDimension;
        // The plot is 20 pixels smaller in each direction than the tab so it fits inside, e.g.
        // 950x400 gives 930x380.
        plotDimension = new Dimension(tabbedPaneDimension.width - 20, tabbedPaneDimension.height - 20);
        chPlotPanel.setPreferredSize(plotDimension);     //Adjust to fit tabbed pane

        chPlotTabPanel = new JPanel();
        chPlotTabPanel.add(toolbarPanel);
        this.tabbedPane.addTab("Channel Bar Chart", chPlotTabPanel);
    }

    /**
     * Same layout as the bar chart tab, but with the oscilloscope plotter and its own
     * "_OscilloscopePlot.props" file; initTableConfig later rebuilds this plotter with the same
     * file name.
     */
    private void addOscilloscopePlot(Dimension tabbedPaneDimension) {
        Sensor sensor = (Sensor) this.customizedBean;

        oscPlotPanel = new JPanel();
        oscPlotPanel.setLayout(new GridLayout(1, 1));

        // Use Automatic plotProps
        String propertyFileName = String.format("%s/.plotProps/%s_OscilloscopePlot.props", DesignCenter.instance().getProjectPath(), sensor.getName());
        oscPlotter = ChannelOscilloscopePlotter.displayChannelPlot(oscPlotPanel, sensor.getChannels(), propertyFileName);

        //Toolbar Panel (to wrap oscPlotPanel)
        JPanel toolbarPanel = new JPanel();
        JToolBar chatToolbar = new JToolBar("Channel Oscilloscope Plot - " + sensor.getName());
        chatToolbar.add(oscPlotPanel);
        toolbarPanel.add(chatToolbar, BorderLayout.PAGE_START);

        Dimension bottomPaneDimension;
        bottomPaneDimension = new Dimension(tabbedPaneDimension.width / 2, tabbedPaneDimension.height / 2);
        chatToolbar.setPreferredSize(tabbedPaneDimension);

        //Set min size
        chatToolbar.setMinimumSize(bottomPaneDimension);

        //Adjust plotDimension
        Dimension plotDimension;
        plotDimension = new Dimension(tabbedPaneDimension.width - 20, tabbedPaneDimension.height - 20);
        oscPlotPanel.setPreferredSize(plotDimension);     //Adjust to fit tabbed pane

        oscPlotTabPanel = new JPanel();
        oscPlotTabPanel.add(toolbarPanel);
        this.tabbedPane.addTab("Channel Oscilloscope Plot", oscPlotTabPanel);
    }

    /**
     * The channel table has no props file; its panel takes the tab size minus 20 pixels as both
     * preferred and minimum size.
     */
    private void addChannelTable(Dimension tabbedPaneDimension) {
        Sensor sensor = (Sensor) this.customizedBean;

        chTablePanel = new JPanel();
        chTablePanel.setLayout(new GridLayout(1, 1));
        chTable = new ChannelTable(sensor.getChannels());
        chTablePanel.add(chTable);

        //Toolbar Panel (needed to wrap Table)
        JPanel toolbarPanel = new JPanel();				       //New panel
        JToolBar chatToolbar = new JToolBar("Channel Table - " + sensor.getName());
        chatToolbar.add(chTablePanel);
        toolbarPanel.add(chatToolbar, BorderLayout.PAGE_START);
        chatToolbar.setPreferredSize(tabbedPaneDimension);

        //Adjust plotDimension
        Dimension tableDimension;
        tableDimension = new Dimension(tabbedPaneDimension.width - 20, tabbedPaneDimension.height - 20);
        chTablePanel.setPreferredSize(tableDimension);     //Adjust to fit tabbed pane
        chTablePanel.setMinimumSize(tableDimension);             //Set min size

        chTableTabPanel = new JPanel();
        chTableTabPanel.add(toolbarPanel);
        this.tabbedPane.addTab("Channel Table", chTableTabPanel);
    }

    /**
     * Wraps the SNR panel in the same toolbar layout as the channel table, sized to the tab minus
     * 20 pixels.
     */
    private void addSNRCalc(Dimension tabbedPaneDimension) {
        Sensor sensor = (Sensor) this.customizedBean;

        snrCalcPanel = new JPanel();
        snrCalcPanel.setLayout(new GridLayout(1, 1));
        snrCalc = new SnrPanel(sensor.getChannels());
        snrCalcPanel.add(snrCalc);

        //Toolbar Panel (needed to wrap SnrCalc)
        JPanel toolbarPanel = new JPanel();				       //New panel
        JToolBar chatToolbar = new JToolBar("SNR - " + sensor.getName());
        chatToolbar.add(snrCalcPanel);

        toolbarPanel.add(chatToolbar, BorderLayout.PAGE_START);
        chatToolbar.setPreferredSize(tabbedPaneDimension);

        //Adjust plotDimension
        Dimension tableDimension;
        tableDimension = new Dimension(tabbedPaneDimension.width - 20, tabbedPaneDimension.height - 20);
        snrCalcPanel.setPreferredSize(tableDimension);     //Adjust to fit tabbed pane
        snrCalcPanel.setMinimumSize(tableDimension);             //Set min size

        snrCalcTabPanel = new JPanel();

        snrCalcTabPanel.add(toolbarPanel);
        this.tabbedPane.addTab("SNR", snrCalcTabPanel);
    }


    /**
     * Adds one tab for a tuning-parameter group. The panel and its tab container are appended to
     * the two parallel lists, so the order of calls fixes their shared index.
     */
    private void addTuningPanel(String tuningGroupName, Dimension tabbedPaneDimension, TreeMap<String,TuningParam> tuningParams) {
        Sensor sensor = (Sensor) this.customizedBean;
        TuningPanel tuningPanel = new TuningPanel(tuningParams);
        tuningPanels.add(tuningPanel);

        //Toolbar Panel (needed to wrap tuning panel)
        JPanel toolbarPanel = new JPanel();				       //New panel
        JToolBar chatToolbar = new JToolBar(tuningGroupName + " Parameters - " + sensor.getName());
        chatToolbar.add(tuningPanel);
        toolbarPanel.add(chatToolbar, BorderLayout.PAGE_START);

        //Adjust panel size - To fit pane pref size
        tuningPanel.setPreferredSize(tabbedPaneDimension);
        tuningPanel.setMinimumSize(tabbedPaneDimension);

        JPanel tabPanel = new JPanel();
        tuningTabPanels.add(tabPanel);

        tabPanel.add(toolbarPanel, BorderLayout.CENTER);
        this.tabbedPane.addTab(tuningGroupName, tabPanel);

    }


    /**
     * Called before the tuning tabs are added, so these four always take the first tab positions;
     * the bar chart, added first, is the tab JTabbedPane selects initially.
     */
    protected void addTabbedPanels(Dimension tabbedPaneDimension) {

        addChannelBarChart(tabbedPaneDimension);
        addOscilloscopePlot(tabbedPaneDimension);
        addChannelTable(tabbedPaneDimension);
        addSNRCalc(tabbedPaneDimension);
    }

    //#######################################################################
    // Overridden methods from super class
    //#######################################################################
    /**
     * This initializes the components of the customizer and sets the object to
     * be customized.
     */
    @Override
    public void setObject(Object bean) {
        super.setObject(bean);

        // Defines preferred size of customizer
        this.setPreferredSize(new Dimension(1000, 700));

        // Builds the whole UI for the given sensor; every other method relies on the fields set
        // here.
        Sensor sensor = (Sensor) this.customizedBean;

        // MAIN TAB
        GridBagConstraints c;

        // main panel
        this.leftPanel = new JPanel();
        this.leftPanel.setLayout(new GridBagLayout());

        // These constraints are reused for both cells of leftPanel; only gridx and gridy change
        // between uses.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.gridheight = 1;
        addChildComponent(this.leftPanel, 0, 0, 1, 1);

        //sensPositionPanel
        this.sensPositionPanel = new JPanel();
        this.sensPositionPanel.setOpaque(false);
        addChildComponent(this.sensPositionPanel, 2, 0, 1, 1);


        // Cleared so a fresh display must be supplied through addSensorPositionComponent for this
        // bean.
        this.sensorPositionDisplay = null;

        //sensCfgPanel
        this.sensCfgPanel = new JPanel();
        this.sensCfgPanel.setBorder(BorderFactory.createTitledBorder("Configuration"));
        this.sensCfgPanel.setLayout(new BoxLayout(this.sensCfgPanel, BoxLayout.X_AXIS));

        c.gridx = 0;
        c.gridy = 0;
        this.leftPanel.add(this.sensCfgPanel, c);
        
        //configPanel (inside sensCfgPanel)
        JPanel configPanel = new JPanel();  //Holds left components
        configPanel.setOpaque(false);

        // layout components
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.Y_AXIS));
        this.sensCfgPanel.add(configPanel);

       
        // configuration panel
        JPanel configuration_panel = new JPanel();
        configuration_panel.setOpaque(false);
        // layout components
        configuration_panel.setLayout(new BoxLayout(configuration_panel, BoxLayout.Y_AXIS));
        this.sensCfgPanel.add(configuration_panel);

        // capacitive mode combo box
        JPanel mode_panel = new JPanel();
        mode_panel.setLayout(new BoxLayout(mode_panel, BoxLayout.X_AXIS));
        mode_panel.add(new JLabel("Capacitive Mode"));
        mode_panel.add(Box.createHorizontalGlue());
        String[] capModes = {"SELF", "MUTUAL"};
        this.capModeComboBox = new JComboBox<String>(capModes);
        // This initial choice is overwritten by setConfigValues below with the sensor's real mode.
        this.capModeComboBox.setSelectedItem("MUTUAL");
        mode_panel.add(this.capModeComboBox);
        mode_panel.setAlignmentX(RIGHT_ALIGNMENT);
        configPanel.add(mode_panel);


        // number of buttons spinbox
        JPanel elem_panel = new JPanel();
        elem_panel.setLayout(new BoxLayout(elem_panel, BoxLayout.X_AXIS));
        elem_panel.add(new JLabel("Element Count"));
        elem_panel.add(Box.createHorizontalGlue());

        // The spinner starts at the sensor's minimum element count and is bounded to [min, max] in
        // steps of 1; setConfigValues then sets the actual count.
        int numberOfButtons = sensor.getMinElements();
        int lower = numberOfButtons;
        int upper = sensor.getMaxElements();
        int stepSize = 1;

        // create spin controller model
        this.numButtonsSpinner = new JSpinner(new SpinnerNumberModel(numberOfButtons, lower, upper, stepSize));
        elem_panel.add(this.numButtonsSpinner);
        elem_panel.setAlignmentX(RIGHT_ALIGNMENT);
        configPanel.add(elem_panel);

        
        // electrode configuration combo box
        JPanel electrode_panel = new JPanel();
        electrode_panel.setLayout(new BoxLayout(electrode_panel, BoxLayout.X_AXIS));
        electrode_panel.add(new JLabel("Electrode config"));
        electrode_panel.add(Box.createHorizontalGlue());

        // drive and sense elements combo box
        this.electrodeComboBox = new JComboBox<String>();
        electrode_panel.add(this.electrodeComboBox);
        electrode_panel.setAlignmentX(RIGHT_ALIGNMENT);
        configPanel.add(electrode_panel);
        
        //Tx/Rx Groups config button
        JPanel buttonPanel = new JPanel();
        buttonPanel.setAlignmentX(RIGHT_ALIGNMENT);

        this.elementTxRxConfigButton = new JButton("Configure Tx/Rx Groups");
        buttonPanel.add(this.elementTxRxConfigButton);
        configPanel.add(buttonPanel);

        // set default settings
        this.setConfigValues();
        // Both defaults are applied before the listeners below are registered, so loading the
        // values triggers no action or change event and does not write back to the sensor.
        this.updateElectrodeComboBox();

        // add listeners
        this.capModeComboBox.addActionListener(this);
        this.numButtonsSpinner.addChangeListener(this);
        this.electrodeComboBox.addActionListener(this);
        this.elementTxRxConfigButton.addActionListener(this);
        
        //commAndFlagPanel
        this.commAndFlagPanel = new JPanel();
        this.commAndFlagPanel.setLayout(new BoxLayout(this.commAndFlagPanel,BoxLayout.Y_AXIS));
        
        // Target Communications
        this.targetCommPanel = new JPanel();
        this.targetCommPanel.setBorder(BorderFactory.createTitledBorder("Target Communications"));
        this.targetCommPanel.setLayout(new BoxLayout(this.targetCommPanel,BoxLayout.Y_AXIS));

        JPanel connect_panel = new JPanel();
        connect_panel.setLayout(new BoxLayout(connect_panel, BoxLayout.X_AXIS));
        connect_panel.add(new JLabel("Connected" + "                "));
        connect_panel.add(Box.createHorizontalGlue());

        this.connectButton = new JCheckBox();
        this.connectButton.addActionListener(this);
        // The checkbox starts from the live connection state, not from the mode; setTuningMode at
        // the end of setObject may override it.
        this.connectButton.setSelected(CdcDesignCenter.cdcinstance().isHidConnected());
        connect_panel.add(this.connectButton);
        this.targetCommPanel.add(connect_panel);
        
        //Log Panel
        JPanel log_panel = new JPanel();
        log_panel.setLayout(new BoxLayout(log_panel, BoxLayout.X_AXIS));
        JLabel loggingLabel = new JLabel("Data Logging");
        loggingLabel.setToolTipText("Log element and sensor data to CSV files in workspace");
        log_panel.add(loggingLabel);
        log_panel.add(Box.createHorizontalGlue());

        this.logButton = new JCheckBox();
        this.logButton.addActionListener(this);
        // The logging checkbox starts from whether recording is already running.
        this.logButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
        log_panel.add(this.logButton);
        this.targetCommPanel.add(log_panel);
        
        this.commAndFlagPanel.add(this.targetCommPanel,c);
        //Sensor Fault flags
        this.sensorFaultFlagDisplay = new SensorFaultFlagDisplay(sensor);
        this.commAndFlagPanel.add(this.sensorFaultFlagDisplay);
        
        c.gridx = 1;
        c.gridy = 0;
        this.leftPanel.add(this.commAndFlagPanel, c);
    
        
        // TUNING TAB
        // panel for entire bottom area
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        // The tabbed area spans three grid columns below the configuration row.
        this.addChildComponent(bottomPanel, 0, 1, 3, 1, 1);

        // BOTTOM TABBED PANE
        this.tabbedPane = new JTabbedPane();
        bottomPanel.add(tabbedPane);

        //Size for tabbedPane
        Dimension tabbedPaneDimension;
        // One fixed size is shared by every tab; the per-tab methods derive their minimum and plot
        // sizes from it.
        tabbedPaneDimension = new Dimension(950, 400);          //General tabbed pane dimensions


        //CHANNEL/TABLE DATA TABS
        //Add/Populate Main Tabbed Panles
        this.addTabbedPanels(tabbedPaneDimension);


        this.tuningTabPanels = new ArrayList<JPanel>();
        this.tuningPanels = new ArrayList<TuningPanel>();
        // TreeMap keys iterate in sorted order, so tuning tabs appear alphabetically by group name
        // after the four fixed tabs.
        TreeMap<String,TreeMap<String,TuningParam>> paramGroups = sensor.getTuningParamsByGroup();

        // The tab change listener is added only after this loop, so adding the tabs does not call
        // activateTabs while tuningPanels is still half filled.
        for (String groupName : paramGroups.keySet()) {
            TreeMap<String,TuningParam> groupParams = paramGroups.get(groupName);
            this.addTuningPanel( groupName,  tabbedPaneDimension, groupParams);
        }

        //Register state change listener after all tabs are added
        tabbedPane.addChangeListener(this);

        // Add if new components added that are only displayed after customizer dialog display
        this.validate();

        // Repaint oscPlotter later on the EDT
        SwingUtilities.invokeLater(new Runnable() {

            // invokeLater queues the repaint behind events already pending, so the plot redraws
            // after the layout started by validate.
            public synchronized void run() {
                oscPlotter.repaint();
            }
        });
        // Repaint chPlotter later on the EDT
        SwingUtilities.invokeLater(new Runnable() {

            public synchronized void run() {
                chPlotter.repaint();
            }
        });
        // Re-applies the current mode so that read-only state, the connect checkbox and the data
        // subscriptions match it once all widgets exist.
        this.setTuningMode(this.isTuningMode());
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        textFieldUpdate(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        textFieldUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        textFieldUpdate(e);
    }

    private void textFieldUpdate(DocumentEvent e) {
        String fieldName = (String) e.getDocument().getProperty("name");

    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        if (e.getSource() instanceof AbstractButton) {

        }
    }

    /**
     * Rebuilds the electrode choices for the current element count and mode, then selects the
     * sensor's current combination if present, otherwise the preferred one. For example, with
     * three combinations where index 1 is current, index 1 is selected. With none current and
     * index 2 preferred, index 2 is selected. If several are flagged, the last one wins.
     */
    private void updateElectrodeComboBox() {
        Sensor sensor = (Sensor) this.customizedBean;
        int numOfElements = (Integer) this.numButtonsSpinner.getValue();
        Sensor.CapMode capMode = Sensor.CapMode.SELF;
        String capModeString = (String) this.capModeComboBox.getSelectedItem();
        if (this.capModeComboBox.getSelectedItem().equals("MUTUAL")) {
            capMode = Sensor.CapMode.MUTUAL;
        }
        this.combinations = sensor.calcLegalTxRxCombinations(numOfElements, capMode);
        // Items are cleared before refilling so combo indices keep matching the fresh combinations
        // list.
        this.electrodeComboBox.removeAllItems();

        // With a null list the combo stays empty, so updateSensorSettings finds index -1 and
        // leaves the elements unchanged.
        if (this.combinations != null) {
            int index = 0;
            int existingIndex = -1;
            int preferredIndex = -1;
            for (Sensor.TxRxCombination combination : this.combinations) {
                this.electrodeComboBox.addItem(combination.toString());
                if (combination.isCurrentSetting) {
                    existingIndex = index;
                }
                if (combination.isPreferredSetting) {
                    preferredIndex = index;
                }
                index++;
            }
            if (existingIndex != -1) {
                this.electrodeComboBox.setSelectedIndex(existingIndex);
            } else if (preferredIndex != -1) {
                //try to select the preferred index only we have no idea what the real combination is
                this.electrodeComboBox.setSelectedIndex(preferredIndex);
            }
        }
        this.validate();
    }

    /**
     * Listens for changes in the members controls of this customizer.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Each control has its own branch; the superclass handles the event first.
        super.actionPerformed(evt);
        if (evt.getSource() == this.capModeComboBox) {
            // Combinations are recomputed before applying, because the legal Tx/Rx pairs depend on
            // the mode and the old selected index would point into a stale list.
            updateElectrodeComboBox();
            updateSensorSettings();
        } else if (evt.getSource() == this.electrodeComboBox) {
            updateSensorSettings();
        } else if (evt.getSource() == this.elementTxRxConfigButton) {
            // After the group dialog is created, the current selections are re-applied to the
            // sensor.
            SensorElementConfigDialog dialog = new SensorElementConfigDialog((Sensor) this.customizedBean);
            updateSensorSettings();
        } else if (evt.getSource() == this.connectButton) {
            if (this.connectButton.isSelected()) {
                // Only a user click reaches here; setSelected calls elsewhere do not fire an
                // ActionEvent, so they never connect or disconnect.
                CdcDesignCenter.cdcinstance().HidConnect();
            } else {
                CdcDesignCenter.cdcinstance().HidDisconnect();
            }
        } else if (evt.getSource() == this.logButton) {
            if (this.logButton.isSelected()) {
                CdcDesignCenter.cdcinstance().startRecording();
                // The checkbox is re-read from the recording state, so it unticks again if
                // recording did not start.
                this.logButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
            } else {
                CdcDesignCenter.cdcinstance().stopRecording();
            }
        }
    }

    /**
     * This customizer is not cancellable.
     */
    @Override
    public boolean isCancellable() {
        return false;
    }

    /**
     * Upon accept, apply the sensor settings
     */
    @Override
    public void onAccept() {
        // Applies the controls to the sensor; in tuning mode updateSensorSettings makes this a
        // no-op.
        this.updateSensorSettings();
    }

    //#######################################################################
    // Methods for STATE CHANGE TAB plotting
    //#######################################################################
    @Override
    public void addNotify() {
        // super runs first so the children become displayable and isShowing can report true inside
        // activateTabs.
        super.addNotify();
        this.activateTabs();
    }

    @Override
    public void removeNotify() {
        //Deactivate elemDataQueue listeners
        this.deactivateTabs();

        //saveProperties on plotters
        oscPlotter.saveProperties();
        chPlotter.saveProperties();
        super.removeNotify();
    }

    protected void deactivateTabs() {
        // Remove all dataQueue listeners
        ElementDataQueue.removeListener(chPlotter);
        ElementDataQueue.removeListener(oscPlotter);
        ElementDataQueue.removeListener(chTable);
        ElementDataQueue.removeListener(snrCalc);
        //snrCalc ALWAYS deactivated
        snrCalc.deactivate();
        for (TuningPanel tuningPanel : this.tuningPanels) {
            tuningPanel.deactivate();
        }

    }

    //Tab activate - called on addNotify(), setTuningMode() AND tabbedPane.stateChanged() events
    protected void activateTabs() {
        //Always de-activate ALL DataQueue listeners to start
        deactivateTabs();

        // A display subscribes when its tab is selected or when it is already showing on screen.
        Component selectedTab = this.tabbedPane.getSelectedComponent();

        //Continue updating state when changing tabs
        if (this.isTuningMode()) {
            // Oscilloscope Plot
            if (selectedTab == oscPlotTabPanel || oscPlotter.isShowing()) {
                ElementDataQueue.addListener(oscPlotter);
            }
            // Channels Bar Chart tab
            if (selectedTab == chPlotTabPanel || chPlotter.isShowing()) {
                ElementDataQueue.addListener(chPlotter);
            }
            //Channels Table tab
            if (selectedTab == chTableTabPanel || chTable.isShowing()) {
                ElementDataQueue.addListener(chTable);
            }
            //ElementData()- snrCalc
            if (selectedTab == snrCalcTabPanel || snrCalc.isShowing()) {
                // The SNR panel is activated as well as subscribed, since deactivateTabs always
                // deactivates it.
                snrCalc.activate(this.isTuningMode());
                ElementDataQueue.addListener(snrCalc);
            }

        }
        ArrayList<TuningPanel> activeTuningPanels = new ArrayList<TuningPanel>();
        // Tuning panels on screen are activated in both modes, with the mode passed in so each
        // panel can act on it.
        for (TuningPanel tuningPanel : this.tuningPanels) {
            if (tuningPanel.isShowing()) {
                tuningPanel.activate(this.isTuningMode());
                activeTuningPanels.add(tuningPanel);
            }
        }

        // get data for selected tab only when change tab but not for inactive tab
        int tuningPanelNum = 0;
        // Also activates the selected tuning tab's panel if the loop above missed it because it
        // was not yet showing. For example, with groups A and B and tab B selected but not yet
        // displayed, tuningPanels[1] is activated here. This relies on the two lists sharing
        // indices.
        for (JPanel tabPanel : this.tuningTabPanels) {
            if ((selectedTab == tabPanel) && (!activeTuningPanels.contains(this.tuningPanels.get(tuningPanelNum)))) {
                this.tuningPanels.get(tuningPanelNum).activate(this.isTuningMode());
            }
            tuningPanelNum++;
        }

    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // An element count change alters the legal Tx/Rx pairs, so the combo is rebuilt before the
        // sensor is reconfigured, as for a mode change.
        if (e.getSource() == this.numButtonsSpinner) {
            updateElectrodeComboBox();
            updateSensorSettings();
        }
        // Switching tabs moves the data subscriptions to the newly selected tab.
        if (e.getSource() == this.tabbedPane) {
            activateTabs();
        }
    }

    /**
     * Refreshes every channel-dependent view after the sensor's channels change. The bar chart,
     * table and SNR panel are reconfigured in place, while the oscilloscope is rebuilt.
     */
    protected void initTableConfig() {
        Sensor sensor = (Sensor) this.customizedBean;

        Collection channels = sensor.getChannels();
        // Reset default channel names for ChannelBarChart
        chPlotter.chgConfiguration(channels);

        // reset plotProperties
        ElementDataQueue.removeListener(oscPlotter);
        oscPlotter.saveProperties();
        oscPlotPanel.remove(oscPlotter);
        // Use Automatic plotProps
        String propertyFileName = String.format("%s/.plotProps/%s_OscilloscopePlot.props", DesignCenter.instance().getProjectPath(), sensor.getName());
        oscPlotter = ChannelOscilloscopePlotter.displayChannelPlot(oscPlotPanel, channels, propertyFileName);
        // The new plotter is subscribed only under the same rule activateTabs uses for a showing
        // plot in tuning mode.
        if (this.isTuningMode() && oscPlotter.isShowing()) {
            ElementDataQueue.addListener(oscPlotter);
        }

        // Channel Table 
        chTable.initDisplay(channels);

        snrCalc.initDisplay(channels);
    }

    /**
     * A locked sensor config forces read-only. The flag is then inverted into an enabled flag,
     * e.g. tuning mode on, or a locked config, disables the name, mode, count, electrode and Tx/Rx
     * controls.
     */
    protected void setReadOnly(boolean readOnly) {
        if (((Sensor) this.customizedBean).isConfigLocked()) {
            readOnly = true;
        }
        readOnly = !readOnly;
        nameField.setEnabled(readOnly);
        capModeComboBox.setEnabled(readOnly);
        numButtonsSpinner.setEnabled(readOnly);
        electrodeComboBox.setEnabled(readOnly);
        elementTxRxConfigButton.setEnabled(readOnly);
    }

    @Override
    public void setTuningMode(boolean tuningMode) {
        // The flag is stored by super first, since the calls below read it back through
        // isTuningMode.
        super.setTuningMode(tuningMode);
        this.setReadOnly(this.isTuningMode());
        if (this.isTuningMode()) {
            // Only the checkbox state changes; setSelected fires no ActionEvent, so no HID connect
            // or disconnect is triggered here.
            this.connectButton.setSelected(true);
            this.activateTabs();
        } else {
            this.connectButton.setSelected(false);
            this.deactivateTabs();
        }
    }

    @Override
    public void cdcBeanWrapperUpdate(DcBeanWrapperEvent dce) {
        super.cdcBeanWrapperUpdate(dce);

        // A bean update may change the element count and thus the channels, so the channel views
        // are rebuilt before relayout.
        this.initTableConfig();                                 //Update for new number of elements
        this.validate();
        this.repaint();
    }
}
