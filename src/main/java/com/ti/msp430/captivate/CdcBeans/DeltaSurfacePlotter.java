package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Heat map of the delta (|count - Lta|) of every trackpad element, laid out as the trackpad grid:
 * one row per TX electrode (a single row in self mode), one column per RX electrode, mirrored by
 * the sensor origin as in the generated element matrix. Matrix row 0 is drawn at the bottom, so
 * rows grow upwards like the Y axis of the touch plot. The grid replaces the plot area of
 * GenericPlotter; it has no signals, so the legend is not shown.
 */
public class DeltaSurfacePlotter extends GenericPlotter implements ElementDataEventListener
{
    private static final long serialVersionUID = 0x0001L;      // see Generic Plotter for detail.

    /** Grid cell of each shown channel (x = column, y = matrix row), keyed by channel name. */
    private TreeMap<String, Point> cells = new TreeMap<String, Point>();

    private String[] rowNames = new String[0];
    private String[] colNames = new String[0];

    /** Latest delta per cell [row][column]; -1 for a cell without a channel. */
    private int[][] delta = new int[0][0];

    /** Touch threshold distance (|touch threshold - Lta|) per cell; the colour scale never drops below it. */
    private int[][] touchDelta = new int[0][0];

    private final JComponent surface = new Surface();

    public DeltaSurfacePlotter(String fileName)
    {
        super(fileName);
    }

    /**
     * Lays out the title and puts the heat map in place of the plot and the legend.
     */
    @Override
    public void init(boolean enable_colors, boolean enable_events, boolean enable_flash)
    {
        super.init(enable_colors, enable_events, enable_flash);
        // This must follow super.init, which adds the plot and legend panels that are removed
        // here.
        remove(plotter);
        remove(eastPanel);
        add(surface, BorderLayout.CENTER);
    }

    /**
     * Change configuration: place each channel in the grid of its sensor.
     *
     * @param chans - the channels of one trackpad sensor
     */
    public void chgConfiguration(Collection<Channel> chans)
    {
        TreeMap<String, Point> newCells = new TreeMap<String, Point>();
        int rows = 0;
        int columns = 0;
        boolean mutual = false;
        String origin = "";
        if (!chans.isEmpty())
        {
            // Same grid size as the generated element matrix
            TrackPadSensor sensor = (TrackPadSensor) chans.iterator().next().getElement().getSensor();
            mutual = (sensor.getCapMode() == Sensor.CapMode.MUTUAL);
            columns = sensor.getElectrodes(Electrode.Direction.RX).size();
            rows = mutual ? sensor.getElectrodes(Electrode.Direction.TX).size() : 1;
            origin = sensor.getOrigin();
        }
        String[] rowText = new String[rows];
        String[] colText = new String[columns];
        Arrays.fill(rowText, "");
        Arrays.fill(colText, "");

        for (Channel chan : chans)
        {
            Element e = chan.getElement();
            // Drops the first two characters of the electrode name and parses the rest as its
            // index; a name without a number there throws NumberFormatException.
            int rx = Integer.parseInt(e.getRx().getName().substring(2));
            int tx = mutual ? Integer.parseInt(e.getTx().getName().substring(2)) : 0;

            // Mirror rows and columns for the origin, as MSP430ProjectExporter.writeTrackPad does
            int row = (origin.contains("Lower") || origin.contains("Flip")) ? rows - 1 - tx : tx;
            // Mirrors the column index, e.g. with 4 columns, rx 1 is drawn in column 2; the row
            // mirror above works the same way.
            int col = (origin.contains("Right") || origin.contains("X-axis")) ? columns - 1 - rx : rx;

            newCells.put(chan.getName(), new Point(col, row));
            rowText[row] = mutual ? e.getTx().getName() : "";
            colText[col] = e.getRx().getName();
        }

        // -1 marks a cell without a channel, so it is painted grey; shown cells start at 0 until
        // data arrives.
        int[][] newDelta = new int[rows][columns];
        for (int[] r : newDelta)
            Arrays.fill(r, -1);
        for (Point p : newCells.values())
            newDelta[p.y][p.x] = 0;

        // The new arrays are built in locals and only then assigned to the fields, so the painter
        // never sees a half-filled grid.
        rowNames = rowText;
        colNames = colText;
        touchDelta = new int[rows][columns];
        delta = newDelta;
        cells = newCells;
        this.validate();
        this.repaint();
    }

    public static DeltaSurfacePlotter displayChannelPlot(JPanel parentPanel,
            Collection<Channel> chans, String filename)
    {
        DeltaSurfacePlotter plot = new DeltaSurfacePlotter(filename);
        plot.init(true, false, true);
        plot.setCurrentTitle("Element Delta");
        plot.chgConfiguration(chans);
        plot.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)), plot.getBorder()));
        parentPanel.add(plot);
        return plot;
    }

    /**
     * Store the delta of a shown channel.
     * @param eventData
     */
    @Override
    public synchronized boolean elementDataEvent(ElementDataEvent eventData)
    {
        if (eventData.eventType == ElementDataEvent.DATA_EV)
        {
            int value = eventData.count;
            int lta = eventData.lta;
            Controller controller = Controller.instance();
            TimeCycle timeCycle = controller.getTimeCycleBySensorIndex(eventData.sensorId, eventData.timeCycleId);
            if (timeCycle == null) return false;
            Channel chanData = timeCycle.getChannelByIndex(eventData.elementId);
            if (chanData == null) return false;
            Point p = cells.get(chanData.getName());
            if (p == null)
            {
                // channel is not shown on this plot
                return false;
            }
            // The colour scale never drops below this distance, so a cell reaches full red only at
            // the touch threshold or beyond.
            touchDelta[p.y][p.x] = Math.abs(chanData.calcTouchThreshold(lta) - lta);
            // Uses the absolute value, so a count below or above Lta gives the same positive
            // delta.
            delta[p.y][p.x] = Math.abs(value - lta);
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
        // The repaint is queued on the GUI update queue rather than painted here.
        GuiUpdateQueue.put(new GuiUpdateEvent(
            new Runnable() {
                public synchronized void run()
                {
                    DeltaSurfacePlotter.this.repaint();
                }}));
    }

    /**
     * Paints the cells, white for no delta up to red at the colour scale, which is the largest
     * delta shown or touch threshold distance, so untouched noise stays pale. Cells without a
     * channel are grey. Each cell shows its delta.
     */
    private class Surface extends JComponent
    {
        private static final long serialVersionUID = 1L;

        Surface()
        {
            setPreferredSize(new Dimension(300, 200));
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Each field is read once into a local, so a reconfiguration during painting cannot
            // mix old and new arrays.
            int[][] d = delta;
            int[][] t = touchDelta;
            String[] rn = rowNames;
            String[] cn = colNames;
            FontMetrics fm = g.getFontMetrics();
            int rows = d.length;
            int columns = (rows > 0) ? d[0].length : 0;
            // Also covers an empty configuration, which has 0 rows.
            if (columns == 0)
            {
                g.drawString("No elements", 10, fm.getHeight());
                return;
            }

            // Starting at 1 avoids a division by zero when every delta is 0. With a largest delta
            // of 40 and a touch distance of 100, the scale is 100, so a delta of 40 gives f = 0.4
            // and the colour (1, 0.6, 0.6).
            int scale = 1;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < columns; c++)
                    scale = Math.max(scale, Math.max(d[r][c], t[r][c]));

            int left = 4;
            for (String s : rn)
                left = Math.max(left, fm.stringWidth(s) + 8);
            // The width is at least 1 pixel; e.g. a width of 300 with left = 30 and 4 columns
            // gives (300 - 30 - 4) / 4 = 66.
            int cw = Math.max(1, (getWidth() - left - 4) / columns);
            int ch = Math.max(1, (getHeight() - fm.getHeight() - 8) / rows);

            for (int r = 0; r < rows; r++)
            {
                // Row 0 is drawn at the bottom; with 3 rows, r = 0 gets y = 4 + 2 * ch.
                int y = 4 + (rows - 1 - r) * ch;
                g.setColor(getForeground());
                g.drawString(rn[r], left - 4 - fm.stringWidth(rn[r]), y + (ch + fm.getAscent()) / 2);
                for (int c = 0; c < columns; c++)
                {
                    int x = left + c * cw;
                    if (d[r][c] < 0)
                    {
                        g.setColor(ColorMap.lightgray);
                        g.fillRect(x, y, cw, ch);
                    }
                    else
                    {
                        float f = Math.min(1.0f, (float) d[r][c] / scale);
                        g.setColor(new Color(1.0f, 1.0f - f, 1.0f - f));
                        g.fillRect(x, y, cw, ch);
                        String s = Integer.toString(d[r][c]);
                        // White text keeps the number readable on the darker reds.
                        g.setColor((f > 0.7f) ? Color.WHITE : Color.BLACK);
                        g.drawString(s, x + (cw - fm.stringWidth(s)) / 2, y + (ch + fm.getAscent()) / 2);
                    }
                    g.setColor(Color.GRAY);
                    g.drawRect(x, y, cw, ch);
                }
            }
            g.setColor(getForeground());
            for (int c = 0; c < columns; c++)
                g.drawString(cn[c], left + c * cw + (cw - fm.stringWidth(cn[c])) / 2, 4 + rows * ch + fm.getAscent() + 2);
        }
    }
}
