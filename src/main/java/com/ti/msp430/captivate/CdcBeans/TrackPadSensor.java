package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Tuning.ParamFactory;

import java.awt.BorderLayout;
import java.beans.Beans;

import javax.swing.JPanel;

/**
 * Sensor subtype for a trackpad. It keeps a Swing position display that is built on demand and
 * never shared between clones.
 */
public class TrackPadSensor extends Sensor
{
    private static final long   serialVersionUID = -5413168058540914354L;
    private String              origin           = "SouthEast";
    
    /* GUI Components */
    transient private JPanel                   topPanel;
    /**
     * Transient, so the panels are not serialized. They are rebuilt by updateSensorButtonPanel
     * when first needed.
     */
    transient private TrackPadPositionDisplay  trackPadPanel;
    
    /**
     * Clone this object. override to properly clone
     * the sensor button components of this sensor.
     */
    public Object clone() 
    {
        /* Perform the normal sensor cloning */
        TrackPadSensor result = (TrackPadSensor)super.clone();
        
        /* clear component references which should not be copied */
        result.topPanel       = null;
        // A Swing component can have only one parent. Clearing these makes the clone build its own
        // panels instead of sharing the original's.
        result.trackPadPanel  = null;
        
        return result;
    }
    
    /**
     * Return the origin config for the trackpad dimensions
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Set the origin config for the trackpad sensor. This defined
     * the 0x0 location of the sensor
     * @param origin
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Initialize the tuning parameters for this trackpad
     */
    @Override
    public void initTuningParams()
    {
        // Parameters are built only once. Later calls keep the existing set, so the xml is not
        // loaded into it a second time.
        if (null == tuningParams) {
            /* Init parameters inherited for Sensor class */
            super.initTuningParams();
            
            /* Load parameters for this type of sensor from xml */
            ParamFactory.buildParameters(CdcDesignCenter.cdcinstance().getSensorDir() 
                    + "/TrackPadTuningParam.xml", this, tuningParams);
        }
    }
    
    /**
     * Return the trackpad display object for this sensor
     */
    public TrackPadPositionDisplay getTrackPadDisplay() {
        return trackPadPanel;
    }
    
    /**
     * Configure the sensor elements and refresh the sensor button panel
     */
    @Override
     public boolean configureSensorElements(CapMode capMode, int numElements, int txElectrodes, int rxElectrodes)
     {
         // The superclass must apply the new element layout first, because the rebuilt panel reads
         // that configuration.
         boolean retVal = super.configureSensorElements(capMode, numElements, txElectrodes, rxElectrodes);
     
         updateSensorButtonPanel();
     
         return retVal;
     }
    
    /**
     * Custom code to generate the visual button panel for this sensor
     */
    private JPanel createTrackPadDisplay()
    {
        // topPanel is created once and reused. Its children are removed so repeated calls never
        // stack several displays in it.
        if (null == topPanel) {
            topPanel = new JPanel();
            topPanel.setOpaque(false);
        }
        topPanel.removeAll();
        
        // A fresh display is built on every call, replacing the previous one. It has no skin
        // graphic.
        trackPadPanel = new TrackPadPositionDisplay(this, null);
        // Both sizes follow the display's minimum, so the container does not shrink below what the
        // pad needs.
        topPanel.setMinimumSize(trackPadPanel.getMinimumSize());
        topPanel.setPreferredSize(trackPadPanel.getMinimumSize());

        topPanel.add(trackPadPanel, BorderLayout.CENTER);
        
        return topPanel;
    }
    
    /***
     * Define method to print this sensor on a DesignCenter configuration image
     */
    public JPanel updateSensorButtonPanel()
    {
        // Builds the display on first use. Afterwards the same display is only reinitialized.
        if (null == trackPadPanel) createTrackPadDisplay();

        if (null != trackPadPanel) {
            trackPadPanel.initSensorConfig();
            topPanel.validate();
            // Validate before reading the preferred size, so the size reflects the reinitialized
            // layout.
            topPanel.setPreferredSize(trackPadPanel.getPreferredSize());
            
            // Notifies GUI listeners only after the panel has been refreshed.
            guiEventNotify(3);
        }
        
        return topPanel;
    }

    @Override
    public void updateIcon()
    {
        // The icon panel is built only at design time. At runtime the existing icon is kept.
        if (Beans.isDesignTime()) {
            /* Assign icon panel for bean */
            beanIcon = updateSensorButtonPanel();
            if (null == beanIcon) {
                super.updateIcon();
            }
        }
    }

    /**
     * Initialize the sensor and the icon panel for this sensor
     */
    @Override 
    protected void init()
    {
        /* perform sensor init */
        super.init();
        
        /* Preinitialize the bean icon panel */
        beanIcon = updateSensorButtonPanel();
        // The preview is for display only, so it is disabled. This relies on
        // updateSensorButtonPanel returning a non-null topPanel, which it always does after init.
        beanIcon.setEnabled(false);
    }
}
