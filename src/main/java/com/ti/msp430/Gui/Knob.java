package com.ti.msp430.Gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Round dial with a needle and a coloured dot at the needle's tip. 0 degrees points up.
 */
public class Knob extends JComponent {

    private static final long serialVersionUID = 1L;
    private double needleDegrees = 0.0;
    private boolean clockwise = true;
    private Color dotColor = Color.red;

    public Knob() {
        setPreferredSize(new Dimension(80, 80));
    }

    /**
     * Set the needle angle
     * @param deg degrees from the top, in the direction set by setClockwise
     */
    public void setNeedleDegrees(double deg) {
        needleDegrees = deg;
        repaint();
    }

    /**
     * Set the direction in which the angle increases
     * @param cw true for clockwise
     */
    public void setClockwise(boolean cw) {
        clockwise = cw;
        repaint();
    }

    /**
     * Set the colour of the dot at the needle's tip
     * @param c colour
     */
    public void setDotColor(Color c) {
        dotColor = c;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        // Two pixels are taken off so the 2-pixel border stroke is not clipped at the edges.
        int size = Math.min(w, h) - 2;
        // A component too small to hold the face paints nothing.
        if (size <= 0) {
            return;
        }
        double r = size / 2.0;
        double cx = in.left + w / 2.0;
        double cy = in.top + h / 2.0;

        // A copy of the Graphics is drawn on and disposed, so the hint, stroke and colour do not
        // carry over to other painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // face
        g2.setColor(Color.white);
        g2.fillOval((int) Math.round(cx - r), (int) Math.round(cy - r), size, size);
        g2.setColor(Color.darkGray);
        g2.setStroke(new BasicStroke(2f));
        g2.drawOval((int) Math.round(cx - r), (int) Math.round(cy - r), size, size);

        // needle, 0 degrees at the top
        double a = Math.toRadians(needleDegrees);
        // Screen y grows downward, hence dy = -cos: at 90 degrees clockwise the needle points
        // right (dx = 1, dy = 0).
        double dx = clockwise ? Math.sin(a) : -Math.sin(a);
        double dy = -Math.cos(a);
        // The needle reaches 70% of the radius; for the 80-pixel preferred size, size 78, r 39,
        // tip 27.3.
        double tip = r * 0.7;
        g2.drawLine((int) Math.round(cx), (int) Math.round(cy),
                (int) Math.round(cx + dx * tip), (int) Math.round(cy + dy * tip));

        // dot at the needle's tip
        int dot = Math.max(4, size / 6);
        g2.setColor(dotColor);
        g2.fillOval((int) Math.round(cx + dx * tip - dot / 2.0), (int) Math.round(cy + dy * tip - dot / 2.0), dot, dot);
        g2.dispose();
    }
}
