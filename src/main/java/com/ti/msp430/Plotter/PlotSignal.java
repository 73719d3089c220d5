package com.ti.msp430.Plotter;

import javax.swing.JCheckBox;

/**
 * A named trace of a {@link GenericPlotter}: its data set in the Plot and its legend checkbox.
 */
public class PlotSignal
{
    final String name;
    /**
     * Fixed when the legend creates the signal; every Plot call for this signal uses it.
     */
    private final int dataSet;
    final JCheckBox box;

    PlotSignal(String name, int dataSet, JCheckBox box)
    {
        this.name = name;
        this.dataSet = dataSet;
        this.box = box;
    }

    /** Index of the signal's data set in the Plot. */
    public int getDataSet()
    {
        return dataSet;
    }
}
