package com.ti.msp430.Gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Filled circle icon used as an LED. The colour can be changed and is read at paint time.
 */
public class ColorCircleIcon implements Icon {

    private Color color;
    private final int diameter;

    /**
     * Constructor
     * @param c fill colour
     * @param diameter circle diameter in pixels
     */
    public ColorCircleIcon(Color c, int diameter) {
        color = c;
        this.diameter = diameter;
    }

    /**
     * Set the fill colour; the owner repaints to show it
     * @param c fill colour
     */
    public void setColor(Color c) {
        color = c;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy keeps the antialiasing and colour changes out of the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // An oval drawn with width w covers w + 1 pixels, so diameter - 1 keeps the circle and its
        // outline inside getIconWidth() by getIconHeight().
        g2.fillOval(x, y, diameter - 1, diameter - 1);
        // The outline keeps a white or grey LED visible on a light background.
        g2.setColor(Color.darkGray);
        g2.drawOval(x, y, diameter - 1, diameter - 1);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return diameter;
    }

    @Override
    public int getIconHeight() {
        return diameter;
    }
}
