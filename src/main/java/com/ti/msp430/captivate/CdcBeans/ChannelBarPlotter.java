package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Captivate custom plotter based upon GenericPlotter.  Displays a bar graph of the last
 * updated state of all elements, and continually updates it to the current state.
 */
public class ChannelBarPlotter extends GenericPlotter implements ElementDataEventListener
{
    private static final long serialVersionUID = 0x0001L;      // see Generic Plotter for detail.

    // overrides the behavior of GenericPlotter.addPoint.  We allow point overwrites here.
    private PlotPoint[][] lastPt = null;                        

    private TreeMap<Integer, Channel> channels;

    /**
     * Maps a channel id (its name parsed as an integer) to its bar index, assigned in ascending id
     * order by setXScaleTicks.
     */
    private TreeMap<Integer, Integer> channelIdToXpos;

    public ChannelBarPlotter(String fileName, int linesToPersist)
    {
        super(fileName, linesToPersist);
    }
    
    /**
     * Only this constructor installs ChannelPlotBottomScale and creates channelIdToXpos; the
     * two-argument constructor does neither, so the casts to ChannelPlotBottomScale would fail
     * after it.
     */
    public ChannelBarPlotter(String fileName)
    {
        super(fileName);
        plotter.replaceBottomScale(new ChannelPlotBottomScale());
        channelIdToXpos = new TreeMap<Integer, Integer>();
        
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
        // A non-empty setting gives true; each grid is only switched off when its property is
        // absent or empty.
        boolean vgrid = (!(vgstr == null) && !(vgstr.equals(""))) ? true : false;
        boolean hgrid = (!(hgstr == null) && !(hgstr.equals(""))) ? true : false;
	if ((vgrid == false))
	    setVerticalGrid(vgrid);
	if ((hgrid == false))
	    setHorizontalGrid(hgrid);
    } /* public void */
    
    /**
     * @see Plot.setManMinMaxY
     * @param min
     * @param max
     */
    void setManMinMaxY(double min, double max)
    {
        plotter.setManMinMaxY(min, max);
        // Also moves the top of the view so the manual maximum is visible at once.
        plotter.setYTop(max);
    }
    
    /** 
     * change configuration.
     * 
     * @param chans - a Collection of objects which define connections activated for
     *             time cycle
     */
    public void chgConfiguration (Collection<Channel> chans)
        {
        channelIdToXpos = new TreeMap<Integer, Integer>();
        this.channels = new TreeMap<Integer, Channel>();
        for ( Channel chan : chans) {
            // Channel names must parse as integers, or a NumberFormatException ends the
            // reconfiguration part way.
            Integer id = Integer.parseInt(chan.getName());
            this.channels.put(id, chan);
        }
	plotter.setViewPortSize(new Dimension(700, 100));
	plotter.setXLabel("");                                         // easy, no label
	
        // at least 6 bar positions
        int numCurves = Math.max(chans.size(), 6);
        
        plotter.setNumSets(numCurves);
        this.setMeasureActive(true);
        // Read back from the plotter, so lastPt matches the count it actually accepted.
        numCurves = plotter.getNumSets();
        lastPt = new PlotPoint[numCurves][numCurves];            // see comment above
        plotter.setBars (0.75, 0.0);
        
	this.addSignal("Count", "", ColorMap.blue, true);
	this.addSignal("Lta", "", ColorMap.black, true);
	this.addSignal("Prox Threshold", "", ColorMap.goldenrod, true);
	this.addSignal("Touch Threshold", "", ColorMap.green, true);
	this.addSignal("Delta", "", ColorMap.red, true);
	this.setSignalStyle ("Touch Threshold", Plot.Style.TOP_LINE_BAR, false, Plot.Marks.VARIOUS, false);	
	this.setSignalStyle ("Prox Threshold", Plot.Style.TOP_LINE_BAR, false, Plot.Marks.VARIOUS, false);
	this.setSignalStyle ("Lta", Plot.Style.TOP_LINE_BAR, false, Plot.Marks.VARIOUS, false);
	this.setSignalStyle ("Count", Plot.Style.NO_FILL_BAR, false, Plot.Marks.NONE, false);
	this.setSignalStyle ("Delta", Plot.Style.BAR, false, Plot.Marks.NONE, false);
	
    // Bars start from the zero line rather than from the lowest data value.
    plotter.setZeroMin(-1.0, 0.0);
	
	// no ranges have been explicitly specified in the properties.
	if (plotterProp.getProperty("yrangetype") == null) {
	    this.setRangeType (false, false);
        this.setYRange(0.0, 1000.0);
	}
	// store the previously specified ranges.
	else {
	    this.setRangeType (false, this.getYRangeType());
        this.setYRange(this.getYMin(), this.getYMax());	    
	}

    // One empty slot on each side; with 4 channels the range is -1 to 5, bars at 0..3.
    this.setXRange ( -1.0, chans.size()+1);                            // set so first point not at left border
    plotter.setLeftScaleFormat ("NORMAL");
	   
    // set the scale dynamically based on the # signals.
    this.setXScaleTicks();
	this.chgGridDisplay();
	// Clears old data, and must come before the GRID points are added or they would be erased too.
	this.eraseAllTraces();
    
    this.addSignal ("GRID", "", ColorMap.black, false);
    this.setSignalStyle ("GRID", Plot.Style.POINT, false, Plot.Marks.NONE, false);
    
    // GRID gets the data set after the five signals; with numCurves 6 that is within lastPt,
    // though addPoint never writes GRID.
    int setNum = this.legend.getSignal("GRID").getDataSet();
    // Three points per position (x-0.25, x, x+0.25) at y 100, drawn as dots, for numCurves+1
    // positions.
    for (int i = 0; i  < numCurves + 1; i++)
    {
        // grid points at 100 around each x position
        PlotPoint pp = new PlotPoint (i, 100, false, null, "GRID");
        plotter.addPoint(setNum, pp, false);
        pp = new PlotPoint (i-.25, 100, false, null, "GRID");
        plotter.addPoint(setNum, pp, false);
        pp = new PlotPoint (i+.25, 100, false, null, "GRID");
        plotter.addPoint(setNum, pp, false);      
    }
    this.validate();
    // Fits the view to the data just added.
    this.fullZoomOut(false);

    }

    /**
     * add the named signal, with a display name of "alias." (use "" for no display name)
     */
    void addSignal (String name, String alias, Color c, boolean line)
    {
	boolean chk = true;
	// A stored property overrides the default: only "on" checks the signal, any other value
	// unchecks it.
	String cstr = plotterProp.getProperty(name);
	if (cstr != null)
	    chk = cstr.equals("on") ? true : false;
	// set the name alias; add to legend if not already there; sync the checkbox to match the property
	plotterProp.put("Signal.alias." + name, alias);
	if (this.legend.getSignal(name) == null)
	    addSignal(name, line, 0.0, c);
	this.getLegend().setCheckState(name, chk);
    }

    void setSignalStyle (String name, Plot.Style mystyle, boolean bar_fill, Plot.Marks mark, boolean shade_zone)
    {
	plotter.setDrawStyle(this.legend.getSignal(name).getDataSet(), mystyle, bar_fill, mark, shade_zone);
    }
    
    /** 
     * set up x axis scale ticks
     */
    void setXScaleTicks ()
    {
	plotter.setBottomScaleFormat ("USER_TEXT");
	int numCurves = plotter.getNumSets();
	// Unused slots keep "" so positions past the last channel show no label.
	String tickText[] = new String[numCurves];
	for (int i = 0; i < numCurves; i++)
	    tickText[i] = "";
	int idx = 0;
	for (Integer id : this.channels.keySet()) {
	    tickText[idx] = id.toString();
	    channelIdToXpos.put(id, idx);
	    idx++;
	}
    plotter.setBottomScaleTextScaleValues (tickText);
    ChannelPlotBottomScale cpbs = (ChannelPlotBottomScale) plotter.getBottomScale();
    // Resets every LED to off for indices 0..numCurves-1 before any event arrives.
    cpbs.setLedLights(numCurves);
    cpbs.setElementNameToolTips(this.channels.values());
    } /* private void */
    
    /**
     * add a point to sensor channel 
     */
    public void addPoint (String name, int x, double y)
    {
        // Throws NullPointerException for a signal not in the legend; x must lie in 0..numCurves-1
        // or lastPt indexing fails.
        int setNum = this.legend.getSignal(name).getDataSet();
        plotter.getBottomScale();
        plotter.getLeftScale();
        PlotPoint pp = new PlotPoint (x, y, false, null, name);

        // Removes the previous bar at this position before the new one is drawn, so overwrites do
        // not pile up.
        if (lastPt[setNum][x] != null)
            plotter.erasePoint(setNum,  lastPt[setNum][x].getXValue(), lastPt[setNum][x].getYValue());
        plotter.addPoint(setNum, pp, false); // we don't want a repaint, since we know we will
        // repaint later.

        // expand Y-axis scale automatically, if necessary.
        if (this.getYRangeType() && ((y + y*.01) > plotter.getYTop()))
        {
            this.fullZoomOut(false);
        }
        lastPt[setNum][x] = pp;
    }
    
    public void addAdditionalInfo(int chanId, boolean touch, boolean prox)
    {
        ChannelPlotBottomScale chanScale = (ChannelPlotBottomScale) plotter.getBottomScale();
        chanScale.addData(chanId, touch, prox);
    }
    
    public static ChannelBarPlotter displayChannelPlot(JPanel parentPanel, 
            Collection<Channel> chans, String filename)
    {
        ChannelBarPlotter plot = new ChannelBarPlotter(filename);
        plot.init(true, false, true);
        plot.setCurrentTitle("Channel Data");
        plot.chgConfiguration(chans);
        // Called after chgConfiguration so this fixed 0..1000 range is the last one set.
        plot.setManMinMaxY(0., 1000.);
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
            // The LED maps are keyed by channel id, as the bottom scale looks them up by the tick
            // label; the bars use the x position.
            Integer chanId = Integer.parseInt(chanData.getName());
            Integer xPos = channelIdToXpos.get(chanId);
            if (xPos == null)
            {
                // channel is not shown on this plot
                return false;
            }
            this.addAdditionalInfo(chanId, touch, prox);
            this.addPoint("Count",  xPos, value);
            this.addPoint("Lta",  xPos,  lta);
            this.addPoint("Touch Threshold",  xPos,
                chanData.calcTouchThreshold(lta));
            this.addPoint("Prox Threshold", xPos,
                chanData.calcProxThreshold(lta));
            // Delta is shown as a magnitude, so counts below and above the Lta look the same.
            this.addPoint("Delta",  xPos, Math.abs(value - lta));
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
        GuiUpdateQueue.put(new GuiUpdateEvent(
            new Runnable() {
                public synchronized void run()
                {
                    ChannelBarPlotter.this.repaint();
                }}));
    }

}
