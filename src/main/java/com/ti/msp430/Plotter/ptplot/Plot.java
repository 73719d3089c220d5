package com.ti.msp430.Plotter.ptplot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Plotting canvas: numbered data sets of {@link PlotPoint}s drawn in a data area, with a left
 * and a bottom {@link Scale} as child components. Points may be added and erased from any
 * thread; painting runs on the EDT and takes the same lock.
 */
public class Plot extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** How the points of a data set are drawn. */
    public enum Style
    {
        /** a dot per unconnected point, a line to each connected one */
        POINT,
        /** filled bar from the baseline to the point */
        BAR,
        /** outlined bar */
        NO_FILL_BAR,
        /** only the top edge of the bar */
        TOP_LINE_BAR,
        /** vertical line from the baseline to the point */
        IMPULSE,
        /** thick segment to each connected point (see setStrokeWidth) */
        STROKE
    }

    /** Mark drawn on each point: none, or a shape that differs between data sets. */
    public enum Marks
    {
        NONE, VARIOUS
    }

    /** Points (oldest first) and drawing attributes of one data set. */
    private static class DataSet
    {
        final ArrayDeque<PlotPoint> points = new ArrayDeque<PlotPoint>();
        Style style = Style.POINT;
        Marks marks = Marks.NONE;
        Color color = Color.BLACK;
        float strokeWidth = 1.0f;
        boolean visible = true;
    }

    /** Also the lock for the points and the ranges. */
    private final List<DataSet> sets = new ArrayList<DataSet>();
    private int numSets;
    private int persistence;                    // 0: keep all points
    private double xMin = 0.0, xMax = 10.0, yMin = 0.0, yMax = 10.0;
    private boolean xAuto = true, yAuto = true;
    private boolean continuous;
    /**
     * Null until setManMinMaxY is called; both are always set together.
     */
    private Double manYMin, manYMax;
    /**
     * Null until setZeroMin is called; both are set together, so zeroY is non-null whenever zeroX
     * is.
     */
    private Double zeroX, zeroY;
    private double barWidth = 0.5, barOffset = 0.0;
    private boolean vGrid, hGrid, measure;
    private String xLabel = "", yLabel = "";
    private Dimension viewPort = new Dimension(400, 200);
    private Scale leftScale = new Scale(SwingConstants.LEFT);
    private Scale bottomScale = new Scale(SwingConstants.BOTTOM);
    /**
     * Data area in component pixels, set by doLayout. It starts at 1 x 1 so the scales never get a
     * zero length.
     */
    private final Rectangle area = new Rectangle(0, 0, 1, 1);

    public Plot()
    {
        // Null layout: doLayout places the two scales next to the data area.
        setLayout(null);
        add(leftScale);
        add(bottomScale);
    }

    /** Swaps the bottom axis component for s. */
    public void replaceBottomScale(Scale s)
    {
        // The old scale is removed first so it is neither painted nor laid out any more.
        remove(bottomScale);
        bottomScale = s;
        add(s);
        revalidate();
        repaint();
    }

    public Scale getBottomScale()
    {
        return bottomScale;
    }

    /** The left axis; a direct child, so callers may remove it. */
    public Scale getLeftScale()
    {
        return leftScale;
    }

    /** Y limits that fullZoomOut applies while the Y range is not automatic. */
    public void setManMinMaxY(double min, double max)
    {
        synchronized (sets)
        {
            manYMin = min;
            manYMax = max;
        }
    }

    public void setYTop(double y)
    {
        synchronized (sets)
        {
            yMax = y;
        }
        repaint();
    }

    public double getYTop()
    {
        synchronized (sets)
        {
            return yMax;
        }
    }

    public void setXRange(double min, double max)
    {
        synchronized (sets)
        {
            xMin = min;
            xMax = max;
        }
        repaint();
    }

    public void setYRange(double min, double max)
    {
        synchronized (sets)
        {
            yMin = min;
            yMax = max;
        }
        repaint();
    }

    public double getXMin()
    {
        synchronized (sets)
        {
            return xMin;
        }
    }

    public double getXMax()
    {
        synchronized (sets)
        {
            return xMax;
        }
    }

    public double getYMin()
    {
        synchronized (sets)
        {
            return yMin;
        }
    }

    /** true: fullZoomOut fits that axis to the data. */
    public void setRangeType(boolean xAuto, boolean yAuto)
    {
        synchronized (sets)
        {
            this.xAuto = xAuto;
            this.yAuto = yAuto;
        }
    }

    public boolean getXRangeType()
    {
        return xAuto;
    }

    public boolean getYRangeType()
    {
        return yAuto;
    }

    /**
     * Streaming mode: while the X range is not automatic, fullZoomOut shifts it (keeping its
     * width) so the newest point stays at the right edge.
     */
    public void ContinuousDataMode(boolean on)
    {
        synchronized (sets)
        {
            continuous = on;
        }
    }

    /** Preferred size of the data area. */
    public void setViewPortSize(Dimension d)
    {
        // Stores a copy, so later changes to the caller's Dimension have no effect.
        viewPort = new Dimension(d);
        revalidate();
    }

    public void setXLabel(String s)
    {
        // Null becomes "", because margins and paintComponent test isEmpty. Revalidate, since a
        // label adds a line to the margins.
        xLabel = (s == null) ? "" : s;
        revalidate();
        repaint();
    }

    public void setYLabel(String s)
    {
        yLabel = (s == null) ? "" : s;
        revalidate();
        repaint();
    }

    public void setNumSets(int n)
    {
        synchronized (sets)
        {
            numSets = n;
            // Creates data sets 0..n-1 with default attributes. Sets beyond n are kept.
            if (n > 0)
                set(n - 1);
        }
    }

    public int getNumSets()
    {
        synchronized (sets)
        {
            return numSets;
        }
    }

    /**
     * @param width  bar width in x units
     * @param offset x shift of each data set's bars against the previous set (0: overlaid)
     */
    public void setBars(double width, double offset)
    {
        barWidth = width;
        barOffset = offset;
    }

    /**
     * A point that fullZoomOut always includes; its y is also the baseline of bars and
     * impulses (otherwise the bottom of the view).
     */
    public void setZeroMin(double x, double y)
    {
        synchronized (sets)
        {
            zeroX = x;
            zeroY = y;
        }
    }

    /** "USER_TEXT" for labels from the text array, anything else for numbers. */
    public void setLeftScaleFormat(String format)
    {
        leftScale.setFormat(format);
    }

    /** "USER_TEXT" for labels from the text array, anything else for numbers. */
    public void setBottomScaleFormat(String format)
    {
        bottomScale.setFormat(format);
    }

    /** Bottom labels for USER_TEXT: label i is drawn at x = i ("" for none). */
    public void setBottomScaleTextScaleValues(String[] text)
    {
        bottomScale.setTextScaleValues(text);
        repaint();
    }

    /** Most points kept per data set; older ones are dropped. 0 keeps all. */
    public void setPointsPersistence(int n)
    {
        synchronized (sets)
        {
            persistence = n;
            // Existing data sets are trimmed at once, so lowering the limit drops their oldest
            // points.
            for (DataSet ds : sets)
                trim(ds);
        }
    }

    /**
     * Appends a point.
     *
     * @param rescale true to fit the axes to the data and repaint at once
     */
    public void addPoint(int set, PlotPoint p, boolean rescale)
    {
        synchronized (sets)
        {
            // An index beyond the existing sets creates them.
            DataSet ds = set(set);
            ds.points.addLast(p);
            trim(ds);
        }
        // Without rescale, nothing here requests a repaint.
        if (rescale)
            fullZoomOut();
    }

    /** Removes the first point of the set at (x, y). */
    public void erasePoint(int set, double x, double y)
    {
        synchronized (sets)
        {
            Iterator<PlotPoint> it = set(set).points.iterator();
            while (it.hasNext())
            {
                PlotPoint p = it.next();
                // Exact double comparison. Only the first match is removed, and nothing is
                // repainted.
                if (p.x == x && p.y == y)
                {
                    it.remove();
                    return;
                }
            }
        }
    }

    /** Removes all points; data sets and their styles stay. */
    public void clearData()
    {
        synchronized (sets)
        {
            for (DataSet ds : sets)
                ds.points.clear();
        }
        repaint();
    }

    /**
     * Sets how a data set is drawn. The two flags are accepted for the callers' sake; the style
     * alone decides the drawing.
     */
    public void setDrawStyle(int set, Style style, boolean flag1, Marks marks, boolean flag2)
    {
        synchronized (sets)
        {
            DataSet ds = set(set);
            ds.style = style;
            ds.marks = marks;
        }
    }

    /** Line width of a STROKE data set, in tenths of a pixel. */
    public void setStrokeWidth(int set, int width)
    {
        synchronized (sets)
        {
            set(set).strokeWidth = width / 10.0f;
        }
    }

    public void setDataSetColor(int set, Color c)
    {
        synchronized (sets)
        {
            set(set).color = c;
        }
    }

    /** Hidden data sets are neither drawn nor fitted. */
    public void setDataSetVisible(int set, boolean visible)
    {
        synchronized (sets)
        {
            set(set).visible = visible;
        }
    }

    public void setGrid(boolean vertical, boolean horizontal)
    {
        vGrid = vertical;
        hGrid = horizontal;
        repaint();
    }

    /** Shows the cursor position in data units as a tooltip over the data area. */
    public void setMeasureActive(boolean on)
    {
        measure = on;
        // A non-null text (even "") registers the component with the ToolTipManager, so
        // getToolTipText(MouseEvent) is consulted; null unregisters it.
        setToolTipText(on ? "" : null);
    }

    /** Lays the scales out again and repaints them with the current range. */
    public void resetScales()
    {
        revalidate();
        repaint();
    }

    /**
     * Fits the automatic axes to the points of the visible data sets (plus the setZeroMin
     * point). A manual X range only moves in continuous mode; a manual Y range takes the
     * setManMinMaxY limits when they are set. Without points nothing changes.
     */
    public void fullZoomOut()
    {
        synchronized (sets)
        {
            // Sentinels: after the loop x0 > x1 exactly when no visible set has a point.
            double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
            double y0 = Double.POSITIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
            for (DataSet ds : sets)
            {
                if (!ds.visible)
                    continue;
                for (PlotPoint p : ds.points)
                {
                    x0 = Math.min(x0, p.x);
                    x1 = Math.max(x1, p.x);
                    y0 = Math.min(y0, p.y);
                    y1 = Math.max(y1, p.y);
                }
            }
            if (x0 > x1)
                return;
            if (zeroX != null)
            {
                x0 = Math.min(x0, zeroX);
                x1 = Math.max(x1, zeroX);
                y0 = Math.min(y0, zeroY);
                y1 = Math.max(y1, zeroY);
            }
            if (xAuto)
            {
                // A single distinct x is widened by one unit on each side: all x = 5 gives 4..6.
                xMin = (x0 < x1) ? x0 : x0 - 1.0;
                xMax = (x0 < x1) ? x1 : x1 + 1.0;
            }
            else if (continuous && x1 > xMax)
            {
                // Shifts the range by the overshoot, keeping its width: range 0..10 with newest x
                // = 12 becomes 2..12.
                xMin += x1 - xMax;
                xMax = x1;
            }
            if (yAuto)
            {
                // 5 % padding on both sides: y from 0 to 20 gives -1..21. Flat data gets a padding
                // of 1.
                double pad = (y0 < y1) ? (y1 - y0) * 0.05 : 1.0;
                // Bars standing on the zero line keep it as the bottom edge.
                yMin = (zeroY != null && y0 == zeroY) ? y0 : y0 - pad;
                yMax = y1 + pad;
            }
            else if (manYMin != null)
            {
                yMin = manYMin;
                yMax = manYMax;
            }
        }
        repaint();
    }

    /** The data set with index i, creating missing ones. Call with the lock held. */
    private DataSet set(int i)
    {
        // Grows the list with default data sets up to index i.
        while (sets.size() <= i)
            sets.add(new DataSet());
        return sets.get(i);
    }

    private void trim(DataSet ds)
    {
        // Drops the oldest points first. A persistence of 0 keeps every point.
        while (persistence > 0 && ds.points.size() > persistence)
            ds.points.removeFirst();
    }

    private Insets margins()
    {
        FontMetrics fm = getFontMetrics(getFont());
        // The left scale's width counts only while it is still a child of this plot.
        int left = 6 + (leftScale.getParent() == this ? leftScale.getPreferredSize().width : 0);
        if (!yLabel.isEmpty())
            left += fm.getHeight();
        int bottom = bottomScale.getPreferredSize().height + 4;
        if (!xLabel.isEmpty())
            bottom += fm.getHeight();
        return new Insets(fm.getHeight() / 2 + 2, left, bottom, 12);
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        Insets m = margins();
        return new Dimension(viewPort.width + m.left + m.right, viewPort.height + m.top + m.bottom);
    }

    @Override
    public void doLayout()
    {
        Insets m = margins();
        // At least 1 pixel in each direction, so the scale factors stay finite when the component
        // is tiny.
        area.setBounds(m.left, m.top, Math.max(1, getWidth() - m.left - m.right),
            Math.max(1, getHeight() - m.top - m.bottom));
        int lw = leftScale.getPreferredSize().width;
        // The left scale sits just left of the data area at the same height; the bottom scale sits
        // just below it.
        leftScale.setBounds(area.x - lw, area.y, lw, area.height);
        bottomScale.setBounds(area.x, area.y + area.height, area.width, bottomScale.getPreferredSize().height);
    }

    private int px(double x)
    {
        // Uses the range and length that paintComponent last gave the scale.
        double v = area.x + (x - bottomScale.getMin()) * bottomScale.getScale();
        // Clamped to ±1e6 before the int cast, so values far outside the range still give finite
        // coordinates that the clip cuts off.
        return (int) Math.round(Math.max(-1e6, Math.min(1e6, v)));
    }

    private int py(double y)
    {
        // Pixel y grows downwards, so larger values are drawn higher.
        double v = area.y + area.height - (y - leftScale.getMin()) * leftScale.getScale();
        return (int) Math.round(Math.max(-1e6, Math.min(1e6, v)));
    }

    @Override
    protected void paintComponent(Graphics g0)
    {
        super.paintComponent(g0);
        // Works on a copy, so the hints and the rotation below do not reach the child scales; it
        // is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics(getFont());
        synchronized (sets)
        {
            // The scales are painted after this method, with the range set here.
            bottomScale._setRange(xMin, xMax);
            // The length is set after the range, so the scale factor reflects both the new range
            // and the current area.
            bottomScale.setLength(area.width);
            leftScale._setRange(yMin, yMax);
            leftScale.setLength(area.height);
            g.setColor(Color.WHITE);
            g.fill(area);
            g.setColor(Color.LIGHT_GRAY);
            if (vGrid)
                for (Double v : bottomScale.computeTicks())
                    g.drawLine(px(v), area.y, px(v), area.y + area.height);
            if (hGrid)
                for (Double v : leftScale.computeTicks())
                    g.drawLine(area.x, py(v), area.x + area.width, py(v));
            // Separate clipped copy: points outside the range are cut at the area edge, while the
            // frame and labels are drawn outside it.
            Graphics2D dg = (Graphics2D) g.create();
            dg.clip(area);
            for (int i = 0; i < sets.size(); i++)
                if (sets.get(i).visible)
                    drawSet(dg, i, sets.get(i));
            dg.dispose();
        }
        g.setColor(getForeground());
        g.draw(area);
        g.setFont(getFont());
        if (!xLabel.isEmpty())
            g.drawString(xLabel, area.x + (area.width - fm.stringWidth(xLabel)) / 2, getHeight() - fm.getDescent() - 2);
        if (!yLabel.isEmpty())
        {
            // After a -90° rotation a drawing point (a, b) appears at (b, -a). The x argument is
            // therefore the negated vertical centre.
            g.rotate(-Math.PI / 2);
            g.drawString(yLabel, -(area.y + (area.height + fm.stringWidth(yLabel)) / 2), fm.getAscent() + 2);
        }
        g.dispose();
    }

    private void drawSet(Graphics2D g, int idx, DataSet ds)
    {
        g.setColor(ds.color);
        // Baseline of bars and impulses: the setZeroMin y if set, else the bottom of the view.
        int yBase = py(zeroY != null ? zeroY : leftScale.getMin());
        PlotPoint prev = null;
        for (PlotPoint p : ds.points)
        {
            int x = px(p.x);
            int y = py(p.y);
            // The first point of a set is never connected.
            boolean line = (prev != null && p.connected);
            switch (ds.style)
            {
                case BAR:
                case NO_FILL_BAR:
                case TOP_LINE_BAR:
                    // Each set is shifted by its index times barOffset: with an offset of 0.2, set
                    // 2 is centred 0.4 right of x.
                    double cx = p.x + idx * barOffset;
                    int l = px(cx - barWidth / 2);
                    // At least one pixel wide, so narrow bars stay visible.
                    int w = Math.max(1, px(cx + barWidth / 2) - l);
                    // Bars below the baseline grow downwards from it.
                    int top = Math.min(y, yBase);
                    int h = Math.abs(yBase - y);
                    if (ds.style == Style.BAR)
                        g.fillRect(l, top, w, h);
                    else if (ds.style == Style.NO_FILL_BAR)
                        g.drawRect(l, top, w, h);
                    else
                        g.drawLine(l, y, l + w, y);
                    break;
                case IMPULSE:
                    g.drawLine(x, yBase, x, y);
                    break;
                case STROKE:
                    if (line)
                    {
                        Stroke old = g.getStroke();
                        g.setStroke(new BasicStroke(ds.strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                        g.drawLine(px(prev.x), py(prev.y), x, y);
                        g.setStroke(old);
                    }
                    break;
                default:
                    if (line)
                        g.drawLine(px(prev.x), py(prev.y), x, y);
                    else
                        g.fillRect(x - 1, y - 1, 3, 3);
            }
            if (ds.marks == Marks.VARIOUS)
            {
                // The shape cycles with the set index: 0 circle, 1 square, 2 diamond, 3 circle
                // again.
                if (idx % 3 == 0)
                    g.drawOval(x - 3, y - 3, 6, 6);
                else if (idx % 3 == 1)
                    g.drawRect(x - 3, y - 3, 6, 6);
                else
                    g.drawPolygon(new int[] {x, x + 4, x, x - 4}, new int[] {y - 4, y, y + 4, y}, 4);
            }
            prev = p;
        }
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        if (!measure || !area.contains(e.getPoint()))
            return null;
        // Inverse of px and py, using the range of the last paint.
        double x = bottomScale.getMin() + (e.getX() - area.x) / bottomScale.getScale();
        double y = leftScale.getMin() + (area.y + area.height - e.getY()) / leftScale.getScale();
        return String.format("x = %.4g, y = %.4g", x, y);
    }
}
