package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorCircleIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One LED per button, numbered from 0, plus a label with the position. The LED of the touched
 * button is green, the others white.
 */
public class ButtonGroupSensorPositionDisplay extends SensorPositionDisplay {

    private static final long serialVersionUID = 1L;
    static final int LED_DIAMETER = 15;

    private JPanel ledPanel;
    /**
     * This stays empty until initSensorConfig runs, so the first updateGui on a sensor with
     * elements sees the count mismatch and builds the LEDs.
     */
    private ColorCircleIcon[] leds = new ColorCircleIcon[0];
    private JLabel positionLabel;

    /**
     * The LEDs are made in initSensorConfig, because the sensor may still be under construction
     * here and has no elements yet.
     */
    public ButtonGroupSensorPositionDisplay(ButtonGroupSensor s, URL imageURL) {
        super(s, imageURL);
        setOpaque(false);
        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        ledPanel = new JPanel();
        ledPanel.setOpaque(false);
        innerPanel.add(ledPanel);
        JPanel labPanel = new JPanel();
        labPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        labPanel.setOpaque(false);
        // This shows the position the sensor has now, which is 0 for a new sensor.
        positionLabel = new JLabel(Integer.toString(s.getPosition()));
        labPanel.add(positionLabel, BorderLayout.CENTER);
        innerPanel.add(labPanel);
        add(innerPanel, BorderLayout.CENTER);
    }

    public ButtonGroupSensorPositionDisplay(ButtonGroupSensor s) {
        this(s, null);
    }

    /**
     * Rebuilds the LEDs for the current number of elements.
     */
    @Override
    public synchronized void initSensorConfig() {
        // The old LEDs are dropped first, or a rebuild would add to them.
        ledPanel.removeAll();
        int n = sensor.getElements().size();
        leds = new ColorCircleIcon[n];
        for (int i = 0; i < n; i++) {
            leds[i] = new ColorCircleIcon(Color.white, LED_DIAMETER);
            JLabel led = new JLabel(Integer.toString(i), leds[i], JLabel.CENTER);
            led.setHorizontalTextPosition(JLabel.CENTER);
            led.setVerticalTextPosition(JLabel.BOTTOM);
            ledPanel.add(led);
        }
        // This is needed after components are added and removed, so the panel lays them out again.
        revalidate();
        // leds now matches the element count, so updateGui paints instead of rebuilding again.
        updateGui();
    }

    @Override
    public synchronized void updateGui() {
        // The element count may have changed since the LEDs were made.
        if (leds.length != sensor.getElements().size()) {
            initSensorConfig();
            return;
        }
        for (int i = 0; i < leds.length; i++) {
            // A position outside 0..n-1 lights no LED, though the label still shows it.
            boolean touched = sensor.isPressed() && sensor.getPosition() == i;
            leds[i].setColor(touched ? Color.GREEN : Color.white);
        }
        positionLabel.setText(Integer.toString(sensor.getPosition()));
        repaint();
    }

    @Override
    public synchronized void sensorPositionEvent(SensorPositionEvent e) {
        invokeUpdateGui();
    }
}
