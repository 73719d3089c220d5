package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.HidEvents.TrackpadDataQueue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Customizer form for a trackpad sensor. It adds an origin selector, a position display, and two
 * live plots fed from the data queues while tuning.
 */
public class TrackPadSensorCustomizer extends SensorCustomizer 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Compile-time switches. Every plotter call below is guarded by them, so turning one off also
     * removes its listener registration.
     */
    private static final boolean ADD_DELTA_PLOT     = true;
    private static final boolean ADD_TRACKPAD_PLOT  = true;
    
    /* Display element for the sensor */
    transient private TrackPadPositionDisplay trackPadPanel;
    
    /* Delta surface plot members */
    transient private JPanel deltaPlotTabPanel;
    transient private JPanel deltaPlotPanel;
    transient private DeltaSurfacePlotter deltaPlotter;

    /* Trackpad data plot members */
    transient private JPanel trackpadPlotTabPanel;
    transient private JPanel trackpadPlotPanel;
    
    /* 
     * Trackpad device config panel members
     */
    transient private JComboBox originComboBox;
    transient private TrackpadTouchPlotter trackpadPlotter;


    /**
     * This has a void return type, so it is an ordinary method and not a constructor. It is never
     * called here.
     */
    public void TrackPadSensorCustomizer() {
    }
    
    /**
     * OnAccept any updates to the tracpad visual configuration
     */
    @Override
    public void onAccept()
    {
        // The superclass commits the edits first. The display is then reinitialized so it shows
        // the accepted configuration.
        super.onAccept();
        
        /* Refresh the configuration image for all of the updates */
        trackPadPanel.initSensorConfig();
    }
    
    private void addDeltaSurfacePlot(Dimension d)
    {
        // customizedBean holds the object passed to setObject, so it is expected to be a Sensor.
        Sensor sensor = (Sensor)customizedBean;

        /* Add the delta surface data plot for this sensor type */ 

        /* Create the plotting panel */
        deltaPlotPanel = new JPanel();
        deltaPlotPanel.setLayout(new GridLayout(1,1));
        
        String plotProps;
        // The plot settings are stored per project and per sensor name. For example, a sensor
        // named TKP1 uses <project>/.plotProps/TKP1_DeltaPlot.props.
        plotProps  = String.format("%s/.plotProps/%s_DeltaPlot.props", 
                                   DesignCenter.instance().getProjectPath(),
                                   sensor.getName());

        /* Instantiate the plotter for this sensor */
        deltaPlotter = DeltaSurfacePlotter.displayChannelPlot(deltaPlotPanel,
                                                              sensor.getChannels(), 
                                                              plotProps);
        
        /* Put the plotter object in a toolbar, and add to the main panel */
        JPanel mainPanel = new JPanel(); 
        JToolBar toolBar = new JToolBar("Delta Surface Plot - " + sensor.getName());

        toolBar.add(deltaPlotPanel);
        mainPanel.add(toolBar, BorderLayout.PAGE_START);
        
        // The toolbar may shrink to half of the given size, e.g. 400x300 gives a minimum of
        // 200x150.
        Dimension minimumSize = new Dimension( d.width/2, d.height/2);
        toolBar.setPreferredSize(d);
        toolBar.setMinimumSize(minimumSize);
        
        // Leaves a 20 pixel margin inside the toolbar, e.g. 400x300 gives 380x280. A dimension
        // below 20 makes the plot size negative.
        Dimension plotSize = new Dimension(d.width-20, d.height-20);
        deltaPlotPanel.setPreferredSize(plotSize);
        deltaPlotPanel.setMinimumSize(plotSize);

        /* Perform the addition of the Config Customization window */
        deltaPlotTabPanel = new JPanel();
        deltaPlotTabPanel.add(mainPanel,  BorderLayout.CENTER);
        
        // The tab title must stay unique within tabbedPane.
        tabbedPane.addTab("Delta Surface Plot", deltaPlotTabPanel);

    }
    
    private void addTrackpadPlot(Dimension d)
    {
        Sensor sensor = (Sensor)customizedBean;
        
        /* Add the trackpad data plot for this sensor type */ 
        /* Create the plotting panel */
        trackpadPlotPanel = new JPanel();
        trackpadPlotPanel.setLayout(new GridLayout(1,1));
        
        String plotProps;
        // Uses the same per-sensor naming as the delta plot, with the _TrackpadPlot suffix.
        plotProps  = String.format("%s/.plotProps/%s_TrackpadPlot.props", 
                                   DesignCenter.instance().getProjectPath(),
                                   sensor.getName());

        /* Instantiate the plotter for this sensor */
        trackpadPlotter = TrackpadTouchPlotter.displayPlot(trackpadPlotPanel, 
                                                           sensor, 
                                                           plotProps);
        
        /* Put the plotter object in a toolbar, and add to the main panel */
        JPanel mainPanel = new JPanel(); 
        JToolBar toolBar = new JToolBar("Trackpad Touch Plot - " + sensor.getName());

        toolBar.add(trackpadPlotPanel);
        mainPanel.add(toolBar, BorderLayout.PAGE_START);
        
        toolBar.setPreferredSize(d);
        
        Dimension plotSize = new Dimension(d.width-20, d.height-20);
        trackpadPlotPanel.setPreferredSize(plotSize);

        /* Perform the addition of the Config Customization window */
        trackpadPlotTabPanel = new JPanel();
        trackpadPlotTabPanel.add(mainPanel);        
        tabbedPane.addTab("Trackpad Touch Plot", trackpadPlotTabPanel);
    }

    /**
     * Add the sensor-specific tabbed panels
     */
    @Override
    protected void addTabbedPanels(Dimension d)
    {
        // The base tabs are added first, so the plot tabs always come after them.
        super.addTabbedPanels(d);
        
        if (ADD_DELTA_PLOT)    addDeltaSurfacePlot(d);
        if (ADD_TRACKPAD_PLOT) addTrackpadPlot(d);
    }
    
    /**
     * register data listeners with ElementDataQueue and TrackpadDataQueue
     */
    @Override
    public void addNotify()
    {
        super.addNotify();

        // Listeners are registered only in tuning mode, so the plots receive no data otherwise.
        if (isTuningMode()) {
            
            if (ADD_DELTA_PLOT)    ElementDataQueue.addListener(deltaPlotter);
            if (ADD_TRACKPAD_PLOT) TrackpadDataQueue.addListener(trackpadPlotter);
        }
    }
    
    /**
     * unregister data listeners with ElementDataQueue and TrackpadDataQueue
     */
    @Override
    public void removeNotify()
    {
        // Both listeners are removed unconditionally. This covers the case where tuning mode
        // changed while the form was shown.
        if (ADD_DELTA_PLOT)    ElementDataQueue.removeListener(deltaPlotter);
        if (ADD_TRACKPAD_PLOT) TrackpadDataQueue.removeListener(trackpadPlotter);

        
        /* Save the plotter configuration file properties before exiting */
        trackpadPlotter.saveProperties();
        
        super.removeNotify();
    }

    /**
     * Register the plot listeners when the tabs are activated in tuning mode
     */
    @Override
    protected void activateTabs()
    {
        super.activateTabs();
        
        if (isTuningMode()) {
            // Registers again when the tabs become active. Whether a repeated add creates a
            // duplicate depends on the queue implementation.
            if (ADD_DELTA_PLOT)    ElementDataQueue.addListener(deltaPlotter);
            if (ADD_TRACKPAD_PLOT) TrackpadDataQueue.addListener(trackpadPlotter);
        }
    }
    
    /**
     * Reconfigure the channel specific panels including delta
     * charts and configuration tables
     */
    @Override
    protected void initTableConfig()
    {
        super.initTableConfig();
     
        /* Update the delta surface chart  */
        if (ADD_DELTA_PLOT) {
            Sensor sensor = (Sensor)customizedBean;
            java.util.Collection<com.ti.msp430.captivate.DataView.Channel> channels = sensor.getChannels();
            
            // The old plotter is removed from the data queue and the panel before a new one is
            // built for the changed channel set, so the two do not both appear.
            ElementDataQueue.removeListener(deltaPlotter);
            deltaPlotPanel.remove(deltaPlotter);
            
            String plotProps;
            plotProps  = String.format("%s/.plotProps/%s_DeltaPlot.props", 
                                       DesignCenter.instance().getProjectPath(),
                                       sensor.getName());
            
            /* Instantiate the plotter for this sensor */
            deltaPlotter = DeltaSurfacePlotter.displayChannelPlot(deltaPlotPanel, 
                                                                  channels, 
                                                                  plotProps);
            if (isTuningMode()) ElementDataQueue.addListener(deltaPlotter);
        }
        
        /* Update the trackpad touch chart  */
        if (ADD_TRACKPAD_PLOT) {
            Sensor sensor = (Sensor)customizedBean;
            
            // Same replacement as above for the touch plot. The new plotter reads the same
            // properties file, so the old one saves its settings first.
            TrackpadDataQueue.removeListener(trackpadPlotter);
            trackpadPlotter.saveProperties();
            trackpadPlotPanel.remove(trackpadPlotter);
            
            String plotProps;
            plotProps  = String.format("%s/.plotProps/%s_TrackpadPlot.props", 
                                       DesignCenter.instance().getProjectPath(),
                                       sensor.getName());
            
            /* Instantiate the plotter for this sensor */
            trackpadPlotter = TrackpadTouchPlotter.displayPlot(trackpadPlotPanel, 
                                                               sensor, 
                                                               plotProps);
            if (isTuningMode()) TrackpadDataQueue.addListener(trackpadPlotter);
        }
    }

    /**
     * When tuning mode is changed, enable or disable the
     * delta surface plot and trackpad touch plot
     */
    @Override
    public void setTuningMode(boolean mode)
    {
        // The superclass updates the mode first, so isTuningMode below reflects the new value.
        super.setTuningMode(mode);

        if (ADD_DELTA_PLOT) {
            if (isTuningMode()) {
                ElementDataQueue.addListener(deltaPlotter);
            } else {
                ElementDataQueue.removeListener(deltaPlotter);
            }
        }
        
        if (ADD_TRACKPAD_PLOT) {
            if (isTuningMode()) {
                TrackpadDataQueue.addListener(trackpadPlotter);
            } else {
                TrackpadDataQueue.removeListener(trackpadPlotter);
            }
        }
    }
    
    @Override
    public void setObject(Object object)
    {
        super.setObject(object);
        
        /* Set objects configuration for the customizer form */
        TrackPadSensor trackpad = (TrackPadSensor) customizedBean;

        /***
         *   Define panel for configuring the trackpad settings
         ****/
        final JPanel panelCfg = new JPanel();
        panelCfg.setBorder(BorderFactory.createTitledBorder("TrackPad Configuration"));
        panelCfg.setLayout(new BoxLayout(panelCfg, BoxLayout.Y_AXIS));
       

        
        /* TrackPad Origin Rotation */
        {
            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            
            panel.add(new JLabel("TrackPad layout origin"));
            panel.add(Box.createHorizontalGlue());
            
            String items[] = {"Default", "Flip Y-axis"};
            originComboBox = new JComboBox(items);
            // The origin is stored as the selected string. A stored value that is not in the list
            // leaves the selection unchanged.
            originComboBox.setSelectedItem(trackpad.getOrigin());
            // Registered after the initial selection is set, so that programmatic change does not
            // fire actionPerformed.
            originComboBox.addActionListener(this);

            panel.add(originComboBox);
            panel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            
            panelCfg.add(panel);
        }
        

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill          = GridBagConstraints.HORIZONTAL;
        gbc.anchor        = GridBagConstraints.NORTHWEST;
        gbc.weightx       = 1;
        gbc.weighty       = 1;
        gbc.gridwidth     = 1;
        gbc.gridheight    = 1;
        
        /* Set horizontal position */
        gbc.gridx = 1;
        gbc.gridy = 1;
        // The panel goes in column 1, row 0. The gbc built above is not passed to this call.
        addChildComponent(panelCfg, 1, 0, 1, 1);
        
        /* Add the skin color to the trackpad display */
        URL cfgGraphic = this.getClass().getResource("images/steel.png");
        // The form's display uses the steel skin image. The sensor's own icon panel uses none.
        trackPadPanel = new TrackPadPositionDisplay(trackpad, cfgGraphic);
        
        addSensorPositionComponent(trackPadPanel);
        
        /* update the capacitive sensor button display */
        updateSensorSettings();
    }

    /**
     * handle user events on the configuration panel
     */
    @Override    
    public void actionPerformed(ActionEvent e)
    {
        // The superclass handles its own controls first. Here only the origin box is checked.
        super.actionPerformed(e);
        
        TrackPadSensor trackpad = (TrackPadSensor) customizedBean;

        /* If a new origin is selected update the sensor */
        if (e.getSource() == originComboBox) 
        {
            // The item text is stored directly as the origin, so the strings in items define the
            // valid origin values.
            trackpad.setOrigin( (String)originComboBox.getSelectedItem() );
        }
    }
}
