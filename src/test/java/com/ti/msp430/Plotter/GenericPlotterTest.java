/*
 * Tests GenericPlotter's autoscaling and its saved settings. The first test fills a plotter that
 * keeps 3 points per set and checks how fullZoomOut fits the X range to the kept, non-erased
 * points of checked signals, and how a manual range shifts in continuous mode. The second saves
 * grid, range and check states to a props file under directories that do not yet exist, then reads
 * them back through a second plotter on the same file.
 */
package com.ti.msp430.Plotter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.Plotter.ptplot.PlotPoint;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericPlotterTest {

    @TempDir
    File tmp;

    /**
     * Adds the point (x, y) to data set number set of the inner plot.
     */
    private static void add(GenericPlotter p, int set, double x, double y) {
        p.plotter.addPoint(set, new PlotPoint(x, y, true, null, "s"), false);
    }

    @Test
    void fitFollowsTheKeptVisiblePoints() {
        GenericPlotter p = new GenericPlotter(new File(tmp, "none.props").getPath(), 3);
        p.addSignal("a", true, 0);
        p.addSignal("b", true, 0);
        for (int x = 0; x < 5; x++)
            add(p, 0, x, 10 * x);
        // x runs 0 to 4 with y = 10x; with 3 kept, the points at x 2, 3 and 4 remain, so the fit
        // gives 2 to 4.
        p.fullZoomOut(true);
        // only the newest 3 points are kept
        assertEquals(2.0, p.getXMin());
        assertEquals(4.0, p.getXMax());

        // an erased point and an unchecked signal no longer count
        p.plotter.erasePoint(0, 4, 40);
        add(p, 1, 100, 1000);
        p.getLegend().setCheckState("b", false);
        p.fullZoomOut(true);
        // x 4 is erased, and set 1 (signal b, unchecked) is ignored despite its point at 100, so
        // the rightmost point that counts is x 3.
        assertEquals(3.0, p.getXMax());

        // a manual X range keeps its width and follows the newest point in continuous mode
        p.setRangeType(false, true);
        p.setXRange(0, 2);
        p.plotter.ContinuousDataMode(true);
        add(p, 0, 10, 0);
        p.fullZoomOut(true);
        // The width 2 from setXRange(0, 2) is kept and the range now ends at the new point x 10,
        // giving 8 to 10.
        assertEquals(8.0, p.getXMin());
        assertEquals(10.0, p.getXMax());
    }

    @Test
    void savedSettingsComeBackInANewPlotter() {
        String file = new File(tmp, "proj/.plotProps/S_BarPlot.props").getPath();
        GenericPlotter p = new GenericPlotter(file);
        p.addSignal("a", true, 0);
        p.addSignal("b", true, 0);
        // Data sets are numbered in the order signals are added, so b, the second, gets set 1.
        assertEquals(1, p.getLegend().getSignal("b").getDataSet());
        assertNull(p.getLegend().getSignal("c"));
        p.getLegend().setCheckState("b", false);
        p.setVerticalGrid(true);
        p.setHorizontalGrid(false);
        p.setRangeType(false, true);
        p.setXRange(-1, 5);
        p.saveProperties();

        GenericPlotter q = new GenericPlotter(file);
        assertTrue(q.getVerticalGrid());
        assertFalse(q.getHorizontalGrid());
        assertFalse(q.getXRangeType());
        assertTrue(q.getYRangeType());
        assertEquals(-1.0, q.getXMin());
        assertEquals(5.0, q.getXMax());
        // Check states are stored per signal name as on or off.
        assertEquals("on", q.plotterProp.getProperty("a"));
        assertEquals("off", q.plotterProp.getProperty("b"));
    }
}
