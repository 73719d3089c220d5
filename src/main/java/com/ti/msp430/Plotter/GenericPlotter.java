package com.ti.msp430.Plotter;

import com.ti.msp430.Plotter.ptplot.Plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Plot panel with a title, a {@link Plot}, and an east panel holding the signal legend and the
 * grid toggles. Settings (grid, axis ranges, signal check states) are kept in a properties file
 * that is read in the constructor and written by saveProperties. Subclasses add the signals and
 * feed the points.
 *
 * Property keys: vert_data_grid, horiz_data_grid ("on"/"off"), xrangetype, yrangetype
 * ("auto"/"manual"), xmin, xmax, ymin, ymax, and per signal its name ("on"/"off").
 */
public class GenericPlotter extends JPanel implements ActionListener
{
    /** Subclasses declare their own serialVersionUID; none of the plotters is ever serialized. */
    private static final long serialVersionUID = 1L;

    /**
     * Default signal colours, reused in turn: the 11th signal gets blue again.
     */
    private static final Color[] PALETTE = {Color.BLUE, Color.RED, new Color(0, 140, 0), Color.MAGENTA,
        Color.ORANGE.darker(), Color.CYAN.darker(), Color.BLACK, Color.PINK.darker(), Color.GRAY,
        new Color(128, 0, 128)};

    protected Plot plotter;
    protected Properties plotterProp = new Properties();
    protected PlotLegend legend;
    protected JPanel eastPanel;

    /**
     * Kept as given; a relative path resolves against the working directory.
     */
    private final String propsFile;
    private final JLabel title = new JLabel("", SwingConstants.CENTER);
    private final JCheckBox vGridBox = new JCheckBox("Vertical grid");
    private final JCheckBox hGridBox = new JCheckBox("Horizontal grid");

    /**
     * @param propsFile settings file; it and its folder may be missing
     */
    public GenericPlotter(String propsFile)
    {
        this.propsFile = propsFile;
        File f = new File(propsFile);
        // A missing file, or a folder at that path, leaves the defaults; a read error is only
        // logged.
        if (f.isFile())
        {
            try (InputStream in = new FileInputStream(f))
            {
                plotterProp.load(in);
            }
            catch (IOException e)
            {
                Logger.getLogger(GenericPlotter.class.getName()).log(Level.WARNING, "cannot read " + propsFile, e);
            }
        }
        // plotter must exist before the grid and range settings below are applied to it.
        plotter = new Plot();
        legend = new PlotLegend(plotter);

        vGridBox.addActionListener(this);
        hGridBox.addActionListener(this);
        JPanel gridPanel = new JPanel(new GridLayout(2, 1));
        gridPanel.add(vGridBox);
        gridPanel.add(hGridBox);
        eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(new JScrollPane(legend), BorderLayout.CENTER);
        eastPanel.add(gridPanel, BorderLayout.SOUTH);

        String v = plotterProp.getProperty("vert_data_grid");
        // An absent or empty key keeps the check box default; any value other than "on" turns the
        // grid off.
        if (v != null && !v.isEmpty())
            setVerticalGrid(v.equals("on"));
        String h = plotterProp.getProperty("horiz_data_grid");
        if (h != null && !h.isEmpty())
            setHorizontalGrid(h.equals("on"));
        // Ranges are restored only when yrangetype is present; a missing xrangetype then counts as
        // manual.
        if (plotterProp.getProperty("yrangetype") != null)
        {
            setRangeType("auto".equals(plotterProp.getProperty("xrangetype")),
                "auto".equals(plotterProp.getProperty("yrangetype")));
            // A missing or unparsable limit keeps the plot's current value, e.g. xmin=abc keeps
            // getXMin().
            setXRange(number("xmin", getXMin()), number("xmax", getXMax()));
            setYRange(number("ymin", getYMin()), number("ymax", getYMax()));
        }
    }

    /**
     * @param propsFile settings file; it and its folder may be missing
     * @param n         most points kept per data set (older ones are dropped)
     */
    public GenericPlotter(String propsFile, int n)
    {
        this(propsFile);
        // Runs after the settings are loaded, on the plotter this constructor made.
        plotter.setPointsPersistence(n);
    }

    private double number(String key, double def)
    {
        try
        {
            // An absent key reads as "", which throws and yields def.
            return Double.parseDouble(plotterProp.getProperty(key, ""));
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /**
     * Lays out the title (north), the plot (center) and the east panel. The flags are not used;
     * the subclasses pass them under differing names.
     */
    public void init(boolean a, boolean b, boolean c)
    {
        // removeAll first, so calling init again does not add the parts twice.
        removeAll();
        setLayout(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(plotter, BorderLayout.CENTER);
        add(eastPanel, BorderLayout.EAST);
        revalidate();
    }

    /** Handles the grid toggles. */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == vGridBox || e.getSource() == hGridBox)
            plotter.setGrid(vGridBox.isSelected(), hGridBox.isSelected());
    }

    /**
     * Adds a signal on the next data set (in call order) with a legend entry labelled with the
     * name and its alias property "Signal.alias.&lt;name&gt;", in a default colour.
     *
     * @param visible initial check state
     * @param v       not used (callers pass 0)
     */
    protected void addSignal(String name, boolean visible, double v)
    {
        // The colour follows the number of signals already in the legend: the third signal gets
        // PALETTE[2].
        addSignal(name, visible, v, PALETTE[legend.signals().size() % PALETTE.length]);
    }

    /** Same as {@link #addSignal(String, boolean, double)} in colour c. */
    protected void addSignal(String name, boolean visible, double v, Color c)
    {
        String alias = plotterProp.getProperty("Signal.alias." + name, "");
        // Example: name Vin with alias Supply gives the label "Vin  Supply", with two spaces.
        legend.add(name, alias.isEmpty() ? name : name + "  " + alias, c, visible);
    }

    public PlotLegend getLegend()
    {
        return legend;
    }

    public void setCurrentTitle(String t)
    {
        title.setText(t);
    }

    public void setVerticalGrid(boolean on)
    {
        // setSelected fires no ActionEvent, so the plot is updated here directly rather than
        // through actionPerformed.
        vGridBox.setSelected(on);
        plotter.setGrid(vGridBox.isSelected(), hGridBox.isSelected());
    }

    public void setHorizontalGrid(boolean on)
    {
        hGridBox.setSelected(on);
        plotter.setGrid(vGridBox.isSelected(), hGridBox.isSelected());
    }

    public boolean getVerticalGrid()
    {
        return vGridBox.isSelected();
    }

    public boolean getHorizontalGrid()
    {
        return hGridBox.isSelected();
    }

    /** Shows the cursor position as a tooltip over the plot. */
    public void setMeasureActive(boolean on)
    {
        plotter.setMeasureActive(on);
    }

    /** true: fullZoomOut fits that axis to the data; false: the axis keeps the range set. */
    public void setRangeType(boolean xAuto, boolean yAuto)
    {
        plotter.setRangeType(xAuto, yAuto);
    }

    public boolean getXRangeType()
    {
        return plotter.getXRangeType();
    }

    public boolean getYRangeType()
    {
        return plotter.getYRangeType();
    }

    public void setXRange(double min, double max)
    {
        plotter.setXRange(min, max);
    }

    public void setYRange(double min, double max)
    {
        plotter.setYRange(min, max);
    }

    public double getXMin()
    {
        return plotter.getXMin();
    }

    public double getXMax()
    {
        return plotter.getXMax();
    }

    public double getYMin()
    {
        return plotter.getYMin();
    }

    public double getYMax()
    {
        return plotter.getYTop();
    }

    /** Removes all points; the signals and the legend stay. */
    public void eraseAllTraces()
    {
        plotter.clearData();
    }

    /**
     * Fits the axes to the data, see {@link Plot#fullZoomOut()}.
     *
     * @param b not used
     */
    public void fullZoomOut(boolean b)
    {
        plotter.fullZoomOut();
    }

    /**
     * Writes grid, range type and limits and the signal check states to the settings file,
     * creating its folder. Failures are logged.
     */
    public void saveProperties()
    {
        plotterProp.setProperty("vert_data_grid", getVerticalGrid() ? "on" : "off");
        plotterProp.setProperty("horiz_data_grid", getHorizontalGrid() ? "on" : "off");
        plotterProp.setProperty("xrangetype", getXRangeType() ? "auto" : "manual");
        plotterProp.setProperty("yrangetype", getYRangeType() ? "auto" : "manual");
        plotterProp.setProperty("xmin", Double.toString(getXMin()));
        plotterProp.setProperty("xmax", Double.toString(getXMax()));
        plotterProp.setProperty("ymin", Double.toString(getYMin()));
        plotterProp.setProperty("ymax", Double.toString(getYMax()));
        for (PlotSignal s : legend.signals())
            plotterProp.setProperty(s.name, s.box.isSelected() ? "on" : "off");
        File f = new File(propsFile);
        File dir = f.getAbsoluteFile().getParentFile();
        // getAbsoluteFile gives a bare file name the working directory as parent; if mkdirs fails,
        // the write below fails and is logged.
        if (dir != null)
            dir.mkdirs();
        // FileOutputStream replaces the whole file; keys loaded at startup but not set here, such
        // as aliases, are written back unchanged.
        try (OutputStream out = new FileOutputStream(f))
        {
            plotterProp.store(out, "plot settings");
        }
        catch (IOException e)
        {
            Logger.getLogger(GenericPlotter.class.getName()).log(Level.WARNING, "cannot write " + propsFile, e);
        }
    }
}
