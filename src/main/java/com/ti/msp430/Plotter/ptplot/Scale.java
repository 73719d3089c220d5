package com.ti.msp430.Plotter.ptplot;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Axis of a {@link Plot}: tick marks and labels along the bottom or the left edge of the data
 * area. Null layout, so subclasses can place their own child components. Value v lies at
 * {@code (v - getMin()) * getScale()} pixels from the axis origin (the left end of a horizontal
 * scale, the bottom end of a vertical one).
 */
public class Scale extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** Length of a tick mark in pixels. */
    public static final int TICKLENGTH = 5;

    /** Scale types: numeric labels, or labels taken from the text array (label i at value i). */
    private static final int NORMAL = 0;
    /**
     * getScaleType returns these values to callers.
     */
    private static final int USER_TEXT = 7;

    private final boolean horizontal;
    private int scaleType = NORMAL;
    private String[] textValues = new String[0];
    private double min = 0.0;
    private double max = 1.0;
    private double length = 1.0;
    private double scale = 1.0;
    private int decimals;
    private final List<Double> tickPos = new ArrayList<Double>();

    /**
     * @param orientation SwingConstants.BOTTOM (3) for a horizontal axis, SwingConstants.LEFT
     *                    for a vertical one
     */
    public Scale(int orientation)
    {
        setLayout(null);
        setOpaque(false);
        // Every orientation other than LEFT and RIGHT gives a horizontal axis.
        horizontal = (orientation != SwingConstants.LEFT && orientation != SwingConstants.RIGHT);
    }

    /** 7 when the labels come from the text array ("USER_TEXT"), 0 for numeric labels. */
    public int getScaleType()
    {
        return scaleType;
    }

    void setFormat(String format)
    {
        scaleType = "USER_TEXT".equals(format) ? USER_TEXT : NORMAL;
    }

    void setTextScaleValues(String[] values)
    {
        // Copied, so later changes to the caller's array do not change the labels.
        textValues = values.clone();
    }

    /** The user-text label at value v, or "" when there is none. */
    public String getTextScaleValues(double v)
    {
        // Rounded to the nearest index: 2.4 gives label 2, and 2.5 gives label 3.
        int i = (int) Math.round(v);
        if (i < 0 || i >= textValues.length || textValues[i] == null)
            return "";
        return textValues[i];
    }

    /** Sets the value range shown; an empty range is widened to one unit. */
    protected void _setRange(double min, double max)
    {
        this.min = min;
        // An empty or inverted range becomes one unit wide (min 3, max 3 gives 3..4), so the scale
        // factor never divides by zero.
        this.max = (max > min) ? max : min + 1.0;
        scale = length / (this.max - this.min);
    }

    /** Sets the axis length in pixels (the width or height of the plot's data area). */
    void setLength(int pixels)
    {
        // At least 1 pixel, so getScale never returns 0; Plot divides by it for the tooltip.
        length = Math.max(1, pixels);
        // Recomputed in both setters because either may be called first.
        scale = length / (max - min);
    }

    public double getMin()
    {
        return min;
    }

    /** Pixels per unit. */
    public double getScale()
    {
        return scale;
    }

    public FontMetrics getLabelMetrics()
    {
        return getFontMetrics(getFont());
    }

    /** Tick values (data units) of the last draw. */
    public List<Double> getTickPosList()
    {
        return tickPos;
    }

    /**
     * Recomputes the tick values for the current range and length: every whole number for
     * user-text labels, otherwise 1/2/5 steps spaced so the labels fit.
     */
    List<Double> computeTicks()
    {
        tickPos.clear();
        if (scaleType == USER_TEXT)
        {
            for (double v = Math.ceil(min); v <= max; v++)
                tickPos.add(v);
            return tickPos;
        }
        FontMetrics fm = getLabelMetrics();
        // Horizontal ticks leave room for a wide sample label plus a 10-pixel gap; vertical ticks
        // are three text lines apart.
        int spacing = horizontal ? fm.stringWidth("-00000.00") + 10 : 3 * fm.getHeight();
        // At least one interval, even when the axis is shorter than the spacing.
        double raw = (max - min) / Math.max(1.0, length / spacing);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / mag;
        // Example: range 0..100, length 400, spacing 80 gives raw 20, mag 10, f 2, so the step is
        // 20 with 0 decimals.
        double step = (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * mag;
        // Decimals follow the step: step 0.5 gives 1 and step 20 gives 0. The epsilon keeps exact
        // powers of ten from rounding to one digit too many.
        decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
        // The tolerance keeps a tick on a bound that is a step multiple only up to rounding.
        long first = (long) Math.ceil(min / step - 1e-9);
        long last = (long) Math.floor(max / step + 1e-9);
        for (long k = first; k <= last; k++)
            tickPos.add(k * step);
        return tickPos;
    }

    private String label(double v)
    {
        if (scaleType == USER_TEXT)
            return getTextScaleValues(v);
        // Uses the decimals of the last computeTicks, so it must run after computeTicks.
        return String.format("%." + decimals + "f", v);
    }

    @Override
    public Dimension getPreferredSize()
    {
        FontMetrics fm = getLabelMetrics();
        if (horizontal)
            return new Dimension(100, TICKLENGTH + fm.getHeight() + 2);
        return new Dimension(TICKLENGTH + 4 + fm.stringWidth("-00000.0"), 100);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        g.setColor(getForeground());
        g.setFont(getFont());
        if (horizontal)
            drawXScale(g);
        else
            drawYScale(g);
    }

    /** Draws the ticks below the top edge with their labels under them; fills the tick list. */
    protected void drawXScale(Graphics g)
    {
        FontMetrics fm = getLabelMetrics();
        for (Double v : computeTicks())
        {
            // Pixel offset from the left edge, which lines up with the data area's left edge.
            int x = (int) Math.round((v - min) * scale);
            g.drawLine(x, 0, x, TICKLENGTH);
            String s = label(v);
            int w = fm.stringWidth(s);
            // Labels at the ends are shifted inwards so they stay readable.
            g.drawString(s, Math.max(0, Math.min(getWidth() - w, x - w / 2)), TICKLENGTH + fm.getAscent());
        }
    }

    /** Draws the ticks left of the right edge with their labels left of them. */
    private void drawYScale(Graphics g)
    {
        FontMetrics fm = getLabelMetrics();
        int w = getWidth();
        for (Double v : computeTicks())
        {
            // Flipped, so larger values are drawn higher.
            int y = getHeight() - (int) Math.round((v - min) * scale);
            g.drawLine(w - TICKLENGTH, y, w, y);
            String s = label(v);
            // Centres the label on the tick, but keeps it inside the component at both ends.
            int base = Math.max(fm.getAscent(), Math.min(getHeight() - fm.getDescent(), y + fm.getAscent() / 2));
            g.drawString(s, w - TICKLENGTH - 2 - fm.stringWidth(s), base);
        }
    }
}
