/*
 * Draws a bottom axis that, under each tick whose label parses as an integer, adds two indicator
 * circles: the upper one green when touch is set, the lower one goldenrod when prox is set, both
 * white when clear. The state lives in two maps keyed by channel id, which addData updates and
 * drawXScale reads on each paint. Each id also gets an invisible child panel carrying a "sensor :
 * element" tooltip, and drawXScale moves it over that tick's label and circles.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Plotter.ptplot.Scale;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Element;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ChannelPlotBottomScale extends Scale 
{
    private static final long serialVersionUID = -4775878073975092164L;
    
    private TreeMap<Integer, Boolean> touchValues;
    private TreeMap<Integer, Boolean> proxValues;
    private TreeMap<Integer, JPanel> elementNamePanels;
    private static int ledRadius = 5;
    private static int ledSpacing = 5;

    public ChannelPlotBottomScale()
    {
        // horizontal scale orientation
        super(SwingConstants.BOTTOM);
        this.touchValues = new TreeMap<Integer, Boolean>();
        this.proxValues = new TreeMap<Integer, Boolean>();
        this.elementNamePanels = new TreeMap<Integer, JPanel>();
    }
    
    /**
     * Only stores the flags; they appear on the next paint of the scale.
     */
    public void addData(int chanId, boolean touch, boolean prox)
    {
        this.touchValues.put(chanId, touch);
        this.proxValues.put(chanId, prox);
    }
    
    public void setLedLights(int numLights)
    {
        // Old entries are cleared, then keys 0 to numLights-1 are set to false; an id outside that
        // range has no entry, so no circle is drawn for it until addData stores one.
        touchValues.clear();
        proxValues.clear();
        for (int num = 0; num < numLights; num ++)
        {
            touchValues.put(num, false);
            proxValues.put(num, false);
        }
        
    }
    
    public void setElementNameToolTips(Collection<Channel> channels)
    {
        for (Channel chan : channels)
        {
            Integer key = Integer.parseInt(chan.getName());
            JPanel lab = this.elementNamePanels.get(key);
            // A panel already made for an id is kept with its first tooltip; only new ids get a
            // panel.
            if (lab == null) 
            {
                lab = new JPanel();
                lab.setOpaque(false);
                Element element = chan.getElement();
                Sensor sensor = element.getSensor();
                lab.setToolTipText(String.format("%s : %s", sensor.getName(), element.getName()));
                // Added as a child so drawXScale can place it with setBounds under its tick.
                this.add(lab);
                this.elementNamePanels.put(key, lab);
            }
        }
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        // modify dim accordingly.
        dim.height += 2 * (2 * ledRadius + ledSpacing);  // 2 leds +space below ticks
        return dim;
    }

    @Override
    protected void _setRange(double min, double max)
    {
        // scale type 7: snap the range to whole numbers
        if (this.getScaleType() == 7)
        {
            min = Math.floor(min);
            max = Math.ceil(max);
        }
        super._setRange(min,  max);
    }   
    
    @Override
    protected void drawXScale(Graphics g) {
        super.drawXScale(g);
        int fHeight = this.getLabelMetrics().getHeight();
        int ledDiameter = 2 * ChannelPlotBottomScale.ledRadius;
        int ledVert = TICKLENGTH + fHeight + ChannelPlotBottomScale.ledSpacing;
        // The circle row starts below the tick and label plus one spacing; for example, with a
        // 12-pixel font the top circle starts at TICKLENGTH + 12 + 5 + 5.
        ledVert += ledRadius;
        // Starting at -1 makes the loop skip the first tick position.
        int tickNum = -1;
        for (Double val : this.getTickPosList())
        {
            int loc = (int) ((val.doubleValue() - this.getMin())
                * this.getScale());
            if (tickNum != -1)
            {
                boolean drawForReal = true;
                this.getTextScaleValues(val.doubleValue());
                int idx = -1;
                try {
                    // Labels that do not parse as integers, such as the empty text of unused
                    // positions, get no circles or panel.
                    idx = Integer.parseInt(this.getTextScaleValues(val.doubleValue()));
                }
                catch (NumberFormatException nfe)
                {
                    drawForReal = false;
                }
                if (drawForReal)
                {
                    Boolean topLit = this.touchValues.get(idx);
                    Boolean botLit = this.proxValues.get(idx);
                    // Centres the 10-pixel circles on the tick's x position.
                    int ledLeft = loc - ChannelPlotBottomScale.ledRadius;
                                    if (topLit != null)
                    {
                        if (topLit) g.setColor(ColorMap.green);
                        else g.setColor(ColorMap.white);
                        g.fillOval(ledLeft, ledVert, ledDiameter, ledDiameter);
                    }
                    if (botLit != null)
                    {
                        if (botLit) g.setColor(ColorMap.goldenrod);
                        else g.setColor(ColorMap.white);
                        g.fillOval(ledLeft, ledVert + ledDiameter + ledSpacing, ledDiameter, ledDiameter);
                    }
                    JPanel lab = this.elementNamePanels.get(idx);
                    int xll = ledLeft - ledSpacing;
                    int yll = TICKLENGTH;
                    int w = ledDiameter + 2 * ledSpacing;
                    // The panel spans from the tick's bottom over the label and both circles: 20
                    // pixels wide and fHeight + 35 pixels high.
                    int h = fHeight + 3 * ledSpacing + 2 * ledDiameter;
                    lab.setBounds(	xll, yll, w, h);
                }
            }
            tickNum++;
        }
    }
}
