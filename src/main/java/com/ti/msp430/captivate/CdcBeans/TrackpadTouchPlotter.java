package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;
import com.ti.msp430.captivate.HidEvents.TrackpadDataEvent;
import com.ti.msp430.captivate.HidEvents.TrackpadDataEventListener;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Live X/Y plot of the touch position reported by one trackpad sensor: a trail of the most recent
 * touch points, connected while the touch lasts, plus the last reported gesture. The axes span
 * the sensor's resolution. Plot cannot reverse an axis, so with a "Flip" origin Y is plotted
 * negated (axis 0 at the top, labelled "-Y").
 */
public class TrackpadTouchPlotter extends GenericPlotter implements TrackpadDataEventListener
{
    private static final long serialVersionUID = 0x0001L;      // see Generic Plotter for detail.

    /** Touch points kept in the trail. */
    private static final int POINTS_PERSIST = 100;

    /** Coordinate value reported when nothing touches the pad. */
    private static final int NO_TOUCH = 0xFFFF;

    private static final String NO_GESTURE = "No Gesture Detected";

    private Sensor sensor;
    private boolean flipY;

    /** The previous sample was a touch, so the next touch point is connected to it. */
    private boolean touching;

    private String gesture = NO_GESTURE;

    private final JButton optionsButton = new JButton("Options");
    private final JLabel gestureLabel = new JLabel(NO_GESTURE);

    public TrackpadTouchPlotter(String fileName, int linesToPersist)
    {
        super(fileName, linesToPersist);
    }

    public TrackpadTouchPlotter(String fileName)
    {
        super(fileName);
    }

    /**
     * initialize the plotter; the options button and the gesture go above the legend.
     */
    @Override
    public void init(boolean enable_colors, boolean enable_events, boolean enable_flash)
    {
        super.init(enable_colors, enable_events, enable_flash);
        optionsButton.setToolTipText("Grid and axis range options");
        optionsButton.addActionListener(this);
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(optionsButton);
        panel.add(gestureLabel);
        eastPanel.add(panel, BorderLayout.NORTH);
    }

    /**
     * Change the grid options according to the properties: both grids unless stored otherwise.
     */
    public void chgGridDisplay()
    {
        String vgstr = plotterProp.getProperty("vert_data_grid");
        String hgstr = plotterProp.getProperty("horiz_data_grid");
        if (vgstr == null || vgstr.equals(""))
            setVerticalGrid(true);
        if (hgstr == null || hgstr.equals(""))
            setHorizontalGrid(true);
    }

    /**
     * change configuration: one "Touch" signal on axes 0 to the sensor's X and Y resolution.
     *
     * @param s - the trackpad sensor whose touches are shown
     */
    public void chgConfiguration(Sensor s)
    {
        sensor = s;
        // Same test as the row mirroring of the generated element matrix
        String origin = ((TrackPadSensor) s).getOrigin();
        // Any origin containing "Lower" or "Flip" plots Y negated.
        flipY = origin.contains("Lower") || origin.contains("Flip");

        plotter.setNumSets(1);
        String on = plotterProp.getProperty("Touch");
        // The legend entry is created only once, so a repeat chgConfiguration keeps it. A stored
        // property then overrides its check state, and only "on" checks it.
        if (legend.getSignal("Touch") == null)
            addSignal("Touch", true, 0.0, ColorMap.blue);
        if (on != null)
            legend.setCheckState("Touch", on.equals("on"));
        plotter.setDrawStyle(legend.getSignal("Touch").getDataSet(), Plot.Style.POINT, false, Plot.Marks.VARIOUS, false);

        plotter.setXLabel("X");
        plotter.setYLabel(flipY ? "-Y" : "Y");
        double maxX = s.getParameterValue("Desired_Resolution_X_Axis");
        double maxY = s.getParameterValue("Desired_Resolution_Y_Axis");
        setRangeType(false, false);
        setXRange(0, maxX);
        // With a flipped origin, Y runs from -maxY to 0 so negated points stay inside the axis.
        // For example, maxY 1024 and y 100 plots at -100.
        if (flipY)
            setYRange(-maxY, 0);
        else
            setYRange(0, maxY);

        setMeasureActive(true);
        // The old trail is erased and touching is cleared, so the first point after a
        // reconfiguration starts a new stroke.
        eraseAllTraces();
        touching = false;
        chgGridDisplay();
        validate();
    }

    /**
     * add a touch point to the trail
     */
    public void addPoint(double x, double y, boolean connected)
    {
        int setNum = legend.getSignal("Touch").getDataSet();
        plotter.addPoint(setNum, new PlotPoint(x, y, connected, null, "Touch"), false);
    }

    public static TrackpadTouchPlotter displayPlot(JPanel parentPanel, Sensor sensor, String filename)
    {
        TrackpadTouchPlotter plot = new TrackpadTouchPlotter(filename, POINTS_PERSIST);
        plot.init(true, false, true);
        plot.setCurrentTitle("Trackpad Touch Data");
        plot.chgConfiguration(sensor);
        plot.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)), plot.getBorder()));
        parentPanel.add(plot);
        return plot;
    }

    /** The options button opens the grid and axis range dialog. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Other sources go to the superclass so its own controls keep working.
        if (e.getSource() == optionsButton)
            new TrackpadTouchPlotCustomizerDialog(this);
        else
            super.actionPerformed(e);
    }

    /**
     * Add the touch point of this sensor's data event (X at bytes 2-3, Y at 4-5, little endian).
     */
    @Override
    public synchronized boolean trackpadDataEvent(TrackpadDataEvent e)
    {
        if (e.eventType == TrackpadDataEvent.DATA_EV)
        {
            // Data of other sensors is left to their own listeners and reports false.
            if (e.id != sensor.getId())
                return false;

            // Low byte first. For example, bytes 0x34 and 0x12 give 0x1234, which is 4660.
            int x = e.dataBuf[2] + (e.dataBuf[3] << 8);
            int y = e.dataBuf[4] + (e.dataBuf[5] << 8);
            // Only X is tested for the no-touch value; Y is not checked.
            boolean noTouch = (x == NO_TOUCH);
            if (!noTouch)
                addPoint(x, flipY ? -y : y, touching);
            // Set after the point is added, so it describes this sample for the next one.
            touching = !noTouch;

            // As the position display: without touch and gesture the last gesture stays shown
            String g = e.getGestureString();
            // During a touch every gesture string replaces the stored one, including NO_GESTURE.
            if (!noTouch || !NO_GESTURE.equals(g))
                gesture = g;
            return true;
        }
        return false;
    }

    /**
     * Called when a batch of trackpad data has been received.
     */
    @Override
    public synchronized void trackpadDataUpdate()
    {
        // Copied to a final local, so the queued update shows the gesture as of this batch even if
        // later events change the field.
        final String text = gesture;
        GuiUpdateQueue.put(new GuiUpdateEvent(
            new Runnable() {
                public synchronized void run()
                {
                    gestureLabel.setText(text);
                    // The whole plotter is repainted, not just the label, so the new trail points
                    // appear.
                    TrackpadTouchPlotter.this.repaint();
                }}));
    }
}
