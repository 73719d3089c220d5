package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.HtmlLocal;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.DataView.TimeEstimator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class extends <code>GenericPlotter</code> to plot Time Estimation data.
 * 
 */
public class TimeEstimatorPlotter extends GenericPlotter
{
   private static final long serialVersionUID = 1L;

   private transient JButton helpButton;
   
   /**
    * This class builds the hyperlink for the GUI display
    */
   class ActivatedHyperlinkListener implements HyperlinkListener
   {
      JEditorPane editorPane;

      /**
       * Constructor for the hyperlinkListener class - set the editor pane
       * 
       * @param pane
       */
      public ActivatedHyperlinkListener(JEditorPane pane)
      {
         editorPane = pane;
      }

      /**
       * Opens an activated hyperlink in the desktop browser, or warns the user
       * when the desktop cannot launch links.
       * 
       * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
       */
      public void hyperlinkUpdate(HyperlinkEvent pEvent)
      {
         HyperlinkEvent.EventType pEventType;
         URL pUrl;
         pEventType = pEvent.getEventType();
         pUrl = pEvent.getURL();
         // ENTERED is ignored; only ACTIVATED opens the link.
         if (pEventType == HyperlinkEvent.EventType.ENTERED)
         {
        	  
         }
         else if (pEventType == HyperlinkEvent.EventType.ACTIVATED)
         {
        	  
            // If the desktop cannot browse, the user gets a warning dialog instead.
            if (Desktop.isDesktopSupported()) 
            {
          	  Desktop desktop = Desktop.getDesktop();
	              try 
	              {
	                  desktop.browse(pUrl.toURI());
	              } 
	              catch (Exception e1) 
	              {
	                  // A failed browse is only logged; the user sees no message.
	                  Logger.getLogger(TuningPanel.class.getName()).log(Level.SEVERE, null, e1);
	              }
	        } else 
	        {
	            JOptionPane.showMessageDialog(null,
	                    "Java is not able to launch links on your computer.", "Cannot Launch Link",
	                    JOptionPane.WARNING_MESSAGE);
	        }              
         }
      }
   }

   
   public TimeEstimatorPlotter(String fileName, int linesToPersist)
   {
      super(fileName, linesToPersist);
   }

   public TimeEstimatorPlotter(String fileName)
   {
      super(fileName);
   }

   public void init(boolean docked, boolean zoomable, boolean zoomable_system)
   {
      super.init(docked, zoomable, zoomable_system);
   }

   public void chgGridDisplay()
   {
      String vgrid, hgrid;
      vgrid = plotterProp.getProperty("vert_data_grid");
      hgrid = plotterProp.getProperty("horiz_data_grid");
      // Grids change only when the property is missing or empty, so saved grid settings are left
      // as they are.
      if (vgrid == null || vgrid.equals(""))
         setVerticalGrid(false);// No grid lines
      if (hgrid == null || hgrid.equals(""))
         setHorizontalGrid(true);
   }

   /**
    * Set the minimum/maximum value ranges for the y axis (for the plotter only)
    */
   void setManMinMaxY(double minY, double maxY)
   {
      // Besides the manual limits, the top of the Y axis moves to maxY.
      plotter.setManMinMaxY(minY, maxY);
      plotter.setYTop(maxY);
   }

   public void chgConfiguration(TimeEstimator estimator)
   {

      // Add a help screen button
      helpButton = new JButton("Help");
      helpButton.setToolTipText("Explain the time estimation calculations");
      // Each call adds another Help button; this class listens, so clicks reach actionPerformed.
      eastPanel.add(helpButton, BorderLayout.NORTH);
      helpButton.addActionListener(this);

      // Set up the Time Estimation display area
      TreeMap<String, Double> dataMap = estimator.calcSensorTimePeriods();
      int scanPeriod = estimator.getReportRate();
      plotter.setViewPortSize(new Dimension(700, 100));
      plotter.setXLabel("Time(ms)");
      plotter.setYLabel("");
      // The number of data sets required is equal to the number of sensors plus
      // two:
      // one for the scan period and one for the cumulative total.
      int total_sets = dataMap.size() + 2;
      // Set up the scaling factors
      plotter.setNumSets(total_sets);
      // The left scale is removed because y values only place rows, not measured values.
      plotter.remove(plotter.getLeftScale());

      // The first line shows the Scan Period
      addSignal("--Scan Period--", String.format("%.3fms", new Float(scanPeriod)), null, true);
      setSignalStyle("--Scan Period--", Plot.Style.IMPULSE, true, Plot.Marks.NONE, true);
      // Draw a marker for the Scan Period
      addPoint("--Scan Period--", scanPeriod, 10.0, false);
      // This sums every sensor's time; the total is drawn as a second tall marker.
      float scan_total = 0;
      for (String x : dataMap.keySet())
      {
         scan_total += dataMap.get(x);
         addSignal(x, String.format("%.3fms", dataMap.get(x)), null, true);
         setSignalStyle(x, Plot.Style.STROKE, true, Plot.Marks.NONE, true);
      }
      // The Total of all Sensor scans is listed next
      addSignal("--Sensors Total--", String.format("%.3fms", new Float(scan_total)), null, true);
      setSignalStyle("--Sensors Total--", Plot.Style.IMPULSE, true, Plot.Marks.NONE, true);
      addPoint("--Sensors Total--", scan_total, 10.0, false);
      // Now that the graphic elements have been created, add data points

      // Draw one line segment per sensor, placed one after another in
      // the order of the sensor names
      Double curr_x_value = 0.0;
      for (String x : dataMap.keySet())
      {
         addPoint(x, curr_x_value, 1.0, false);
         curr_x_value += dataMap.get(x);
         addPoint(x, curr_x_value, 1.0, true);
      }

      // Set the range of points to cover the entire set of points - the default
      // values are too small
      double maxRangeX = Math.max(curr_x_value, scanPeriod) * 1.3;
      setXRange(0, maxRangeX);
      setYRange(0, 2);
      plotter.setZeroMin(0, 0);
      plotter.setRangeType(false, false);

      this.validate();
      fullZoomOut(false);
   }

   /**
    * Add a signal to the plot and its legend
    * 
    * @param shortName
    *           Plot shortName
    * @param alias
    *           Title shown for the signal
    * @param color
    *           Legend color, or null for the default color
    * @param visibility
    *           Visibility of a newly added signal
    */
   void addSignal(String shortName, String alias, Color color, boolean visibility)
   {
      // A stored "on" checks the signal and any other stored value unchecks it; no stored value
      // leaves it checked.
      boolean flag = true;
      String visible = plotterProp.getProperty(shortName);
      if (visible != null)
         flag = visible.equals("on") ? true : false;

      plotterProp.put("Signal.alias." + shortName, alias);
      // Qualify checkbox to update existing signals
      if (legend.getSignal(shortName) == null)
      {
         if (color != null)
            this.addSignal(shortName, visibility, 0, color);
         else
            this.addSignal(shortName, visibility, 0);
      }
      // Only mark a shortName visible after adding it
      getLegend().setCheckState(shortName, flag);
   }

   /**
    * Set data display properties related to a data shortName
    */
   void setSignalStyle(String shortName, Plot.Style style, boolean impulse, Plot.Marks marks, boolean connect)
   {
      // The signal must already exist through addSignal, or getSignal returns nothing to style.
      plotter.setDrawStyle(legend.getSignal(shortName).getDataSet(), style, impulse, marks, connect);
      plotter.setStrokeWidth(legend.getSignal(shortName).getDataSet(), 150);
   }

   /**
    * Add data points to the plot.
    * 
    */
   public void addPoint(String series_name, double local_xvalue, double local_yindex, boolean connected)
   {
      int curr_dataset_index;
      // Get a reference to the plot shortName data set
      curr_dataset_index = legend.getSignal(series_name).getDataSet();
      // Add the new point
      PlotPoint new_point = new PlotPoint(local_xvalue, local_yindex, connected, null, series_name);
      plotter.addPoint(curr_dataset_index, new_point, false);
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      // Only the Help button is handled here; other actions go to GenericPlotter.
      if (ev.getSource() == helpButton)
      {
         JEditorPane htmlPane;
         htmlPane = new JEditorPane();

         // Add a code area for displaying user help
         HTMLEditorKit editor = new HTMLEditorKit();
         htmlPane.setEditorKit(editor);
         htmlPane.setEditable(false);
         htmlPane.addHyperlinkListener(new ActivatedHyperlinkListener(htmlPane));

         // The help page is read from the sensor directory, and its embedded paths are rewritten
         // against that directory.
         String sensorPath = new File(CdcDesignCenter.cdcinstance().getSensorDir()).getAbsolutePath();
         String helpText = HtmlLocal.updateEmbeddedPaths(
                                             HtmlLocal.processFile(new File(sensorPath + "/Time_Estimation.html")), 
                                             sensorPath);
         htmlPane.setText(helpText);
         htmlPane.setCaretPosition(0);

         JScrollPane userScrollPane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         
         Dimension minimumSize = new Dimension(200, 200);
         Dimension preferredSize = new Dimension(400, 350);
         userScrollPane.setMinimumSize(minimumSize);
         userScrollPane.setPreferredSize(preferredSize);
       
         // The dialog is modal, so setVisible blocks until the user closes it.
         JDialog helpDialog = new JDialog(DesignCenter.getFrame(), "Time Estimation Help", true);
         helpDialog.getContentPane().setLayout(new BorderLayout());
         helpDialog.getContentPane().add(userScrollPane, BorderLayout.CENTER);
         helpDialog.setResizable(true);
         helpDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         helpDialog.pack();
         helpDialog.setVisible(true);         
      }
      else
         super.actionPerformed(ev);
   }

   public static TimeEstimatorPlotter displayPlot(JPanel container, TimeEstimator tf, String fileName)
   {
      // Create and configure the plotter, add it to the container and return it
      TimeEstimatorPlotter plotter = new TimeEstimatorPlotter(fileName);
      plotter.init(true, true, false);
      plotter.setCurrentTitle("Scan Time Estimation");
      plotter.chgConfiguration(tf);
      // Runs after chgConfiguration and replaces the plotter's Y limits with 0..1.
      plotter.setManMinMaxY(0, 1);
      Border currBorder = BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory
            .createEmptyBorder(4, 4, 4, 4));
      // The plotter's existing border is kept inside a lowered bevel with 4 px padding.
      currBorder = BorderFactory.createCompoundBorder(currBorder, plotter.getBorder());
      plotter.setBorder(currBorder);
      container.add(plotter);
      return plotter;
   }
}
