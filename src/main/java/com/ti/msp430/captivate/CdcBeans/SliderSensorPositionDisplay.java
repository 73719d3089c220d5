/*
 * Shows a slider sensor's position as a read-only horizontal JSlider with a triangular thumb, and
 * below it a bordered label with the position as a number, stacked between blank spacer panels.
 * The constructor builds the layout once, using the sensor's minimum and maximum position values.
 * sensorPositionEvent hands off to the inherited invokeUpdateGui, and updateGui re-reads the
 * range, value and position from the sensor. The thumb is filled green while the sensor reports it
 * pressed and red otherwise.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import sun.print.ProxyPrintGraphics;

/**
 * This class displays controls to show slider position.<BR>
 * 
 */
public class SliderSensorPositionDisplay extends SensorPositionDisplay
{
    private static final long serialVersionUID = 1L;
    private transient JSlider positionSlider;
    private transient JLabel  positionLabel;

    /**
     * Create a SliderSensorPositionDisplay
     * 
     * @param sensor
     */
    public SliderSensorPositionDisplay(SliderSensor sensor, URL url)
    {
        super(sensor, url);
        this.setOpaque(false);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Blank spacer above the slider
        JPanel tPanel = new JPanel();
        tPanel.setOpaque(false);
        tPanel.add(new JLabel(" "), BorderLayout.CENTER);
        panel.add(tPanel);

        int mn = sensor.getMinPositionValue();
        int mx = sensor.getMaxPositionValue();
        // The range sets both the tick spacing and the starting value: mn 0 and mx 100 give ticks
        // at 0, 50 and 100 and a start value of 50.
        int range = mx - mn;

        positionSlider = new JSlider(JSlider.HORIZONTAL, mn, mx, mn)
        {
	    private static final long serialVersionUID = 1L;

            // make the Jslider readonly.
            protected void processMouseEvent(MouseEvent e)
            {
                // Mouse presses are swallowed, and dragging is swallowed below, so the user can
                // never move the thumb; only setValue from code moves it.
                return;
            }

            protected void processMouseMotionEvent(MouseEvent e)
            {
                return;
            }
        };

        // Create a slider thumb look and feel
        positionSlider.setUI(new BasicSliderUI(positionSlider)
        {
            // Enable antialiasing
            public void paint(Graphics g, JComponent c)
            {
                Graphics2D g2d;
                // When printing, the Graphics may be a ProxyPrintGraphics wrapper; the inner
                // Graphics2D is taken from it so the rendering hint and the drawing calls work on
                // the real context.
                if (g instanceof ProxyPrintGraphics)
                    g2d = (Graphics2D) ((sun.print.ProxyPrintGraphics) g)
                            .getGraphics();
                else
                    g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                super.paint(g, c);
            }

            public void paintThumb(Graphics g)
            {
                SliderSensor slider = (SliderSensor) SliderSensorPositionDisplay.this.sensor;

                // adjust the thumb so it doesn't overflow the rectangle.
                int left = thumbRect.x + 2;
                // The arrow is inset 2 pixels on each side of the thumb rectangle so its outline
                // stays inside the area the UI repaints.
                int right = (thumbRect.x + thumbRect.width) - 2;
                int w = thumbRect.width - 4;
                int y = thumbRect.y;

                // Paint downward pointing arrow
                GeneralPath arrow = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                arrow.moveTo(left, y);
                arrow.lineTo(right, y);
                // The tip sits at the horizontal middle of the thumb's bottom edge; thumb x 10 and
                // width 11 give left 12, right 19 and a tip at x 15.
                arrow.lineTo((left + right) / 2, y + thumbRect.height);
                arrow.closePath();

                Graphics2D g2d;
                if (g instanceof ProxyPrintGraphics)
                    g2d = (Graphics2D) ((sun.print.ProxyPrintGraphics) g)
                            .getGraphics();
                else
                    g2d = (Graphics2D) g;

                // The fill colour tracks the sensor's pressed state at paint time, so a repaint is
                // enough to change it.
                if (slider.isPressed())
                {
                    g2d.setPaint(java.awt.Color.GREEN);
                }
                else
                {
                    g2d.setPaint(ColorMap.red);
                }
                g2d.fill(arrow);

                // The stroke is saved and restored so the 1-pixel outline width does not carry
                // over into the rest of the slider painting.
                Stroke savedStroke = g2d.getStroke();
                g2d.setStroke(new BasicStroke(1));
                g2d.setPaint(ColorMap.black);
                g2d.draw(arrow);
                g2d.setStroke(savedStroke);
            }
        });

        positionSlider.setOpaque(false);
        // Integer division halves the range, so major ticks fall at both ends and the middle when
        // the range is even.
        positionSlider.setMajorTickSpacing(range / 2);
        positionSlider.setPaintLabels(false);
        positionSlider.setPaintTicks(true);
        Dimension dim = new Dimension(140, 50);
        positionSlider.setPreferredSize(dim);
        positionSlider.setMinimumSize(dim);
        // The slider starts centred; updateGui later replaces this with the sensor's real
        // position.
        positionSlider.setValue(mn + range / 2);
        panel.add(positionSlider);

        JPanel lPanel = new JPanel();
        lPanel.setBorder(BorderFactory.createLineBorder(ColorMap.black));
        lPanel.setOpaque(false);
        positionLabel = new JLabel(Integer.toString(sensor.getPosition()));
        lPanel.add(positionLabel, BorderLayout.CENTER);
        panel.add(lPanel);
       
        JPanel bPanel = new JPanel();
        bPanel.setOpaque(false);
        bPanel.add(new JLabel(" "), BorderLayout.CENTER);
        panel.add(bPanel);

        // This component takes its sizes from the inner panel, so the layout above decides how
        // much room it asks for.
        this.setMinimumSize(panel.getMinimumSize());
        this.setPreferredSize(panel.getPreferredSize());
        this.add(panel, BorderLayout.CENTER);
    }

    public SliderSensorPositionDisplay(SliderSensor sensor)
    {
        this(sensor, null);
    }

    /**
     * Minimum and maximum are set before the value, so JSlider's model clamps the position into
     * the current range.
     */
    public synchronized void updateGui()
    {
        // Refresh the slider range, value and position label from the sensor
        SliderSensor sensor = (SliderSensor) this.sensor;
        // Both null checks guard against an update arriving before the fields are set.
        if (positionSlider != null)
        {
            positionSlider.setMinimum(sensor.getMinPositionValue());
            positionSlider.setMaximum(sensor.getMaxPositionValue());
            positionSlider.setValue(sensor.getPosition());
            positionSlider.repaint();
        }
        if (positionLabel != null)
        {
            positionLabel.setText(Integer.toString(sensor.getPosition()));

        }
    }

    /**
     * Position events do no painting here and only ask for a GUI update through the base class.
     */
    @Override
    public synchronized void sensorPositionEvent(SensorPositionEvent e)
    {
        invokeUpdateGui();
    }
}
