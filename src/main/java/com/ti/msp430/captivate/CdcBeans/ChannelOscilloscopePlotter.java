/*
 * Plots each configured channel as five time series (count, lta, their absolute difference, and
 * the prox and touch flags) against a per-channel sample counter. chgConfiguration must run before
 * any event is handled: it builds the channel and counter maps, registers five legend signals per
 * channel and seeds each one with a point at (0, 0). elementDataEvent resolves the event's channel
 * through the Controller, adds one point to each of that channel's signals at the channel's
 * current sample number, then advances that number. elementDataUpdate only queues a GUI task that
 * rescales and repaints, so a batch of events is drawn once.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.PlotSignal;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;

import java.awt.Dimension;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ChannelOscilloscopePlotter extends GenericPlotter implements ElementDataEventListener
{
    private static final long serialVersionUID = 0x0001L;      // see Generic Plotter for detail.

    private TreeMap<Integer, Channel> channels;
    
    /**
     * Next x value for each channel, keyed by the channel name string; rebuilt by every
     * chgConfiguration and started at 1 because x = 0 holds the seed points.
     */
    private TreeMap<String, Double> channelSampleNum;
    
    /**
     * Passed both to the constructor in displayChannelPlot and to setPointsPersistence in
     * chgConfiguration.
     */
    private static final int POINTS_PERSIST=1000;

    private ElementDataEvent currEvent;

    public ChannelOscilloscopePlotter(String fileName, int linesToPersist)
    {
        super(fileName, linesToPersist);
    }
    
    public ChannelOscilloscopePlotter (String fileName)
    {
        super(fileName);
    }

    /**
     * initialize the plotter.
     */
    @Override
    public void init(boolean enable_colors, boolean enable_events, boolean enable_flash)
    {
        super.init(enable_colors, enable_events, enable_flash);
    }
    /**
     * Change the grid options according to the properties. 
     */
    public void chgGridDisplay ()
    {
        String vgstr = plotterProp.getProperty("vert_data_grid");
        String hgstr = plotterProp.getProperty("horiz_data_grid");
        // A non-empty property gives true; neither grid is switched on here, each is only switched
        // off when its property is absent or empty.
        boolean vgrid = (!(vgstr == null) && !(vgstr.equals(""))) ? true : false;
        boolean hgrid = (!(hgstr == null) && !(hgstr.equals(""))) ? true : false;
	if ((vgrid == false))
	    setVerticalGrid(vgrid);
	if ((hgrid == false))
	    setHorizontalGrid(hgrid);
    } /* public void */
        
    /** 
     * change configuration.
     * 
     * @param chans - a Collection of objects which define connections activated for
     *             time cycle
     */
    public void chgConfiguration (Collection<Channel> chans)
        {
        // For example, 3 channels give 15 data sets; the floor of 5 keeps at least one channel's
        // worth of sets when the collection is empty.
        int numSets = chans.size() * 5;
        // Each channel will have 5 signals to it. Count, Lta, Delta, Prox, and Touch
        plotter.setNumSets( Math.max(numSets, 5));


        this.channelSampleNum = new TreeMap<String, Double>();
        this.channels = new TreeMap<Integer, Channel>();
        for ( Channel chan : chans) {
            // Channel names must parse as integers or this throws NumberFormatException; the
            // TreeMap orders channels by numeric id, and a repeated id replaces the earlier
            // channel.
            Integer id = Integer.parseInt(chan.getName());
            this.channels.put(id, chan);
            this.channelSampleNum.put(chan.getName(), 1.);
        }
        
        // Just add all the channels to the plot; only the first channel's Count and Lta default to checked.
        boolean defaultChecked = true;
        // Signals are named "<element name> <kind>", so each name must match the ones built in
        // addPoint calls and in elementDataEvent.
        for (Channel chan : this.channels.values()) 
        {
            String chanName = chan.getElement().getName();
            addSignal(chanName + " Count", "", defaultChecked);
            addSignal(chanName + " Lta", "", defaultChecked);
            defaultChecked = false;
            addSignal(chanName + " Delta", "", defaultChecked);
            addSignal(chanName + " Prox", "", defaultChecked);
            addSignal(chanName + " Touch", "", defaultChecked);
        }
        
	    plotter.setXLabel("");                                         // easy, no label
	// no ranges have been explicitly specified in the properties.
	if (plotterProp.getProperty("yrangetype") == null) {
	    // Without a stored range type, both axes get range type true; otherwise the stored types
	    // and ranges are reapplied.
	    this.setRangeType (true, true);
	}
	// store the previously specified ranges.
	else {
	     this.setRangeType (this.getXRangeType(), this.getYRangeType());
         this.setYRange(this.getYMin(), this.getYMax());
         this.setXRange(this.getXMin(), this.getXMax());
	}

    plotter.setPointsPersistence(POINTS_PERSIST);
    this.setMeasureActive (true);
	
	// Traces are erased before the seed points below, so only the seeds remain after a
	// reconfiguration.
	this.eraseAllTraces();
    plotter.resetScales();
	this.chgGridDisplay();
	
    this.validate();
    // Seed points use singleStep false, while event points use true; the first event then lands at
    // x = 1.
    for (Channel chan : this.channels.values()) 
    {
        String chanName = chan.getElement().getName();
        addPoint(chanName + " Count",  0, 0, false);
        addPoint(chanName + " Lta",  0,  0, false);
        addPoint(chanName + " Delta",  0, 0, false);
        addPoint(chanName + " Prox",  0,  0, false);
        addPoint(chanName + " Touch",  0, 0, false);
    }
    plotter.ContinuousDataMode(true);
    } // chgConfig

    /**
     * add the named signal, with a display name of "alias." (use "" for no display name)
     */
    void addSignal (String name, String alias, boolean defaultChecked)
    {
	// A stored property overrides the default: "on" checks the signal and any other value unchecks
	// it.
	boolean chk = defaultChecked;
	String cstr = plotterProp.getProperty(name);
	if (cstr != null)
	    chk = cstr.equals("on") ? true : false;
	// set the name alias; add to legend if not already there; sync the checkbox to match the property
	plotterProp.put("Signal.alias." + name, alias);
    // Skipping names already in the legend keeps repeated chgConfiguration calls from adding
    // duplicate signals.
    if (this.getLegend().getSignal(name) == null)
	    addSignal(name, true, 0.0);
    this.getLegend().setCheckState(name, chk);
    }
    
    /**
     * add a point to sensor channel 
     */
    public void addPoint (String signalName, double x, double y, boolean singleStep)
    {
        PlotSignal signal = this.legend.getSignal(signalName);
        // A name not in the legend is ignored, so events for unconfigured signals add nothing.
        if (signal == null) return;
        int setNum = signal.getDataSet();

        PlotPoint pp = new PlotPoint (x, y, singleStep, null, signalName);
        plotter.addPoint(setNum, pp , false); // we don't want a repaint, since we know we will
        // repaint later.
    }
    
    public static ChannelOscilloscopePlotter displayChannelPlot(JPanel parentPanel, 
            Collection<Channel> chans, String filename)
    {
        ChannelOscilloscopePlotter plot = new ChannelOscilloscopePlotter(filename, POINTS_PERSIST);
        plot.init(true, false, true);
        plot.setCurrentTitle("Channel Data");
        plot.chgConfiguration(chans);
        plot.setPreferredSize(new Dimension(900, 350));
        plot.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)), plot.getBorder()));
        parentPanel.add(plot);
        return plot;
    }

       
    /**
     * Parse the event data and forward to plots.
     * @param eventData
     */
    @Override
    public synchronized boolean elementDataEvent(ElementDataEvent eventData)
    {
        if (eventData.eventType == ElementDataEvent.DATA_EV)
        {
            boolean touch = eventData.touchState;
            boolean prox = eventData.proxState;
            int sensorId = eventData.sensorId;
            int timeCycleId = eventData.timeCycleId;
            int elementId = eventData.elementId;
            int value = eventData.count;
            int lta = eventData.lta;
            Controller controller = Controller.instance();
            TimeCycle timeCycle = controller.getTimeCycleBySensorIndex(sensorId, timeCycleId);
            if (timeCycle == null) return false;
            Channel chanData = timeCycle.getChannelByIndex(elementId);
            if (chanData == null) return false;
            // A channel that was not in the last chgConfiguration has no counter and is rejected
            // before any point is added.
            Double sampleNum = this.channelSampleNum.get(chanData.getName());
            if (sampleNum == null) return false;
            String chanName = chanData.getElement().getName();
            this.addPoint(chanName + " Count",  sampleNum.doubleValue(), value, true);
            this.addPoint(chanName + " Lta",  sampleNum.doubleValue(),  lta, true);
            // For example, count 950 and lta 1000 give a delta of 50; prox and touch are drawn as
            // 100 when set and 0 when clear.
            this.addPoint(chanName + " Delta",  sampleNum.doubleValue(), Math.abs(value - lta), true);
            this.addPoint(chanName + " Prox",  sampleNum.doubleValue(), (prox ? 100 : 0), true);
            this.addPoint(chanName + " Touch",  sampleNum.doubleValue(), (touch ? 100 : 0), true);
            // Double is immutable, so the incremented value must be put back in the map; for
            // example, sample 4 becomes 5 for this channel only.
            sampleNum++;
            this.channelSampleNum.put(chanData.getName(), sampleNum);
            return true;
        }
        return false;
    }

    /**
     * Called when a batch of element data has been received.
     */
    @Override
    public synchronized void elementDataUpdate()
    {
        // The repaint runs later from the GUI queue; fullZoomOut(true) first refits the axes so
        // the growing sample numbers stay in view.
        GuiUpdateQueue.put(new GuiUpdateEvent(
            new Runnable() {
                public synchronized void run()
                {
                    ChannelOscilloscopePlotter.this.fullZoomOut(true);
                    ChannelOscilloscopePlotter.this.repaint();
                }}));
    }
}
