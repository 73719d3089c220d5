package com.ti.msp430.Plotter.ptplot;

/**
 * One sample of a data set in a {@link Plot}.
 */
public class PlotPoint
{
    /**
     * Final, so a point never changes after it has been handed to the plot from another thread.
     */
    final double x;
    final double y;
    /** Draw a line (or stroke) from the previous point of the same data set to this one. */
    final boolean connected;

    /**
     * @param x         x value
     * @param y         y value
     * @param connected connect this point to the previous one
     * @param extra     not used by the plot (callers pass null)
     * @param name      name of the signal the point belongs to (not used by the plot)
     */
    public PlotPoint(double x, double y, boolean connected, Object extra, String name)
    {
        // extra and name are not stored.
        this.x = x;
        this.y = y;
        this.connected = connected;
    }

    public double getXValue()
    {
        return x;
    }

    public double getYValue()
    {
        return y;
    }
}
