/*
 * Shows user-log data as an oscilloscope-style plot with one trace per user data channel.
 * displayPlot builds the plotter, runs init, sets the title and then calls chgConfiguration, which
 * creates the data sets, applies the range settings and turns on continuous data mode. Each data
 * event then adds one point per channel, all at the x value held in sampleNum. userDataUpdate
 * later queues a full zoom-out and repaint on the GUI update queue. userDataEvent and
 * userDataUpdate are synchronized on the plotter, so point additions and update requests do not
 * interleave.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.HidEvents.UserDataEvent;
import com.ti.msp430.captivate.HidEvents.UserDataEventListener;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class UserDataOscilloscopePlotter extends GenericPlotter implements UserDataEventListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * The same persistence count is given to the superclass constructor in displayPlot and to the
	 * plotter in chgConfiguration.
	 */
	private static final int POINTS_PERSIST = 1000;
	/**
	 * chgConfiguration creates data sets 0 to 28, and userDataEvent uses the channel index
	 * directly as the data set number.
	 */
	private static final int MAX_DATA_SETS = 29;
	/**
	 * The x coordinate shared by all channels of one event; it is only incremented here, by one
	 * per data event.
	 */
	private double sampleNum = 0;
	private UserDataEvent currEvent;
	
	public UserDataOscilloscopePlotter(String id, int linesToPersist) 
	{
		super(id, linesToPersist);
	}
	
	public UserDataOscilloscopePlotter(String id) 
	{
		super(id);
	}

	public void init(boolean config, boolean showLegendPane, boolean showSsPane) 
	{
		super.init(config, showLegendPane, showSsPane);
	}
	
	//-----------------------------------------------------------------------------------
	public void chgGridDisplay()
	{
		String vgrid, hgrid;
  
		vgrid = plotterProp.getProperty("vert_data_grid"); 
		hgrid = plotterProp.getProperty("horiz_data_grid"); 

		// The grid is changed only when a property is absent or empty: the vertical grid is turned
		// off and the horizontal grid on. A stored value leaves that grid as it is.
		if (vgrid == null || vgrid.equals(""))
			setVerticalGrid(false);
		if (hgrid == null || hgrid.equals(""))
			setHorizontalGrid(true);
	}

	//-----------------------------------------------------------------------------------
	public void chgConfiguration()
	{ 
		String s;
		int i;
		
		//one data set per user data channel
		plotter.setNumSets(MAX_DATA_SETS);
		for(i=0;i<MAX_DATA_SETS; i++)
		{
			// The index is zero-padded to three digits, e.g. 7 becomes "007". addSignal looks up
			// the properties under this name.
			s = String.format("%03d", i);
			addSignal(s, "", true);
		}
		
		//no axis labels
		plotter.setXLabel("");
		plotter.setYLabel("");
		
		// With no stored y range type, both range flags are set true; otherwise the stored range
		// types and axis limits are applied again.
		if (plotterProp.getProperty("yrangetype") == null) 
			setRangeType(true, true);
		else
		{
			// use the stored range settings
			setRangeType(getXRangeType(), getYRangeType());
			setYRange(getYMin(), getYMax());
			setXRange(getXMin(), getXMax());
		}
      
		plotter.setPointsPersistence(POINTS_PERSIST);

		setMeasureActive(true);
		
		//clear old data and start fresh
		eraseAllTraces();   
		// Traces are erased before the scales are reset, so old points cannot affect the new
		// scales.
		plotter.resetScales();
		chgGridDisplay();  
		validate();		
  
		// Continuous data mode is switched on only after the data sets, ranges and grid are in
		// place.
		plotter.ContinuousDataMode(true); 
	}   
	
	//-----------------------------------------------------------------------------------
	void addSignal(String sName, String sAlias, boolean defaultActive)
	{
		String s;
		boolean active = defaultActive;

		// A stored value overrides the default: only "on" makes the signal active, and any other
		// stored value makes it inactive.
		s = plotterProp.getProperty(sName);

		if (s != null)
			active = s.equals("on");

		// The alias is rewritten on every call, so the value passed here replaces any stored
		// alias.
		plotterProp.put("Signal.alias."+sName, sAlias);

		// The legend signal is added only when it is absent, so calling chgConfiguration again
		// does not duplicate signals.
		if (getLegend().getSignal(sName) == null)
			addSignal(sName, true,0.0);
		getLegend().setCheckState(sName, active); 
	}
	
	//-----------------------------------------------------------------------------------
	public void addPoint(int nDataSet, double x, double y,  boolean connect)
	{	
		// Passed as false so the plotter is not asked to recalculate on each point; userDataUpdate
		// later zooms out fully to fit the data.
		boolean reCalc = false; 
		//x, y, whether to connect to the previous point
		PlotPoint plotPoint = new PlotPoint(x,y,connect, null, String.valueOf(nDataSet));	
		plotter.addPoint(nDataSet, plotPoint, reCalc);
	}

	
	//-----------------------------------------------------------------------------------
	// Creates a plotter and adds it to the given panel
	// 
	public static UserDataOscilloscopePlotter displayPlot(JPanel parent, String plotName)
	{
		// The second argument is passed on to the superclass constructor as the points persistence.
		UserDataOscilloscopePlotter newPlot = new UserDataOscilloscopePlotter(plotName, POINTS_PERSIST);
		// Configuration is on, the legend pane is hidden and the ss pane is shown.
		newPlot.init(true, false, true);
		newPlot.setCurrentTitle("User Log Data");
		newPlot.chgConfiguration();
		newPlot.setPreferredSize(new Dimension(900, 350));
		// Create the border
		Border plotBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder
		(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)),
		newPlot.getBorder());
		newPlot.setBorder(plotBorder);
		parent.add(newPlot);
		return newPlot;
	}
		
	
	//-----------------------------------------------------------------------------------	
	public synchronized boolean userDataEvent(UserDataEvent e) {
		// Events of any other type return false and leave sampleNum unchanged.
		if (e.eventType==UserDataEvent.DATA_EV) {
			// Channel i goes to data set i at the same x. For example, an event with numPts 3 at
			// sampleNum 5 adds (5, d0), (5, d1) and (5, d2), and sampleNum then becomes 6.
			for (int i=0; i<e.numPts; i++)
				addPoint(i, sampleNum, e.data[i], true);
			sampleNum++;
			return true;
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------
	public synchronized void userDataUpdate() {
		// The zoom and repaint are queued as a GUI update event rather than run on the calling
		// thread.
		GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
			public synchronized void run() {
				fullZoomOut(true);
				repaint();				
			}
		}));
	}

}
