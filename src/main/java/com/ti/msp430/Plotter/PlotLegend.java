package com.ti.msp430.Plotter;

import com.ti.msp430.Plotter.ptplot.Plot;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Legend of a {@link GenericPlotter}: one checkbox per signal; checking or unchecking it shows or
 * hides the signal's trace. Signals are looked up by name from the data threads too.
 */
public class PlotLegend extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final Plot plot;
    /**
     * Concurrent map, because getSignal and setCheckState may be called from data threads while
     * signals are added.
     */
    private final Map<String, PlotSignal> signals = new ConcurrentHashMap<String, PlotSignal>();

    PlotLegend(Plot plot)
    {
        this.plot = plot;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** The named signal, or null when there is none. */
    public PlotSignal getSignal(String name)
    {
        return signals.get(name);
    }

    /** Checks or unchecks the named signal's box, which shows or hides its trace. */
    public void setCheckState(String name, boolean on)
    {
        // An unknown name makes get return null, so this throws NullPointerException.
        signals.get(name).box.setSelected(on);
    }

    /** Adds a signal on the next data set (data sets are numbered in the order of the calls). */
    PlotSignal add(String name, String label, Color color, boolean on)
    {
        final JCheckBox box = new JCheckBox(label, on);
        box.setForeground(color);
        // The data set index is the number of signals added before this one: the first signal gets
        // 0, the next 1.
        final PlotSignal signal = new PlotSignal(name, signals.size(), box);
        plot.setDataSetColor(signal.getDataSet(), color);
        plot.setDataSetVisible(signal.getDataSet(), on);
        // The Plot does not repaint on its own when visibility changes, so the listener asks for
        // it.
        box.addItemListener(e -> {
            plot.setDataSetVisible(signal.getDataSet(), box.isSelected());
            plot.repaint();
        });
        signals.put(name, signal);
        add(box);
        // Lays the panel out again so the new checkbox becomes visible.
        revalidate();
        return signal;
    }

    /**
     * Live view of the map's values, in no particular order.
     */
    Collection<PlotSignal> signals()
    {
        return signals.values();
    }
}
