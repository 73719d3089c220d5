/*
 * Shows a proximity sensor as one coloured LED with a text label beneath it. updateGui reads the
 * sensor's touch and proximity flags each time it runs, so the view keeps no state of its own.
 * initSensorConfig calls it directly; position events go through invokeUpdateGui.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorCircleIcon;
import com.ti.msp430.Gui.ColorMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A single LED for a proximity sensor: green on touch, goldenrod on proximity, white otherwise.
 */
public class ProxSensorPositionDisplay extends SensorPositionDisplay {

    private static final long serialVersionUID = 1L;
    static final int LED_DIAMETER = 30;

    private ColorCircleIcon led;
    private JLabel ledLabel;

    public ProxSensorPositionDisplay(ProxSensor s, URL imageURL) {
        super(s, imageURL);
        setOpaque(false);
        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        led = new ColorCircleIcon(Color.white, LED_DIAMETER);
        ledLabel = new JLabel("None", led, JLabel.CENTER);
        ledLabel.setHorizontalTextPosition(JLabel.CENTER);
        ledLabel.setVerticalTextPosition(JLabel.BOTTOM);
        innerPanel.add(ledLabel);
        add(innerPanel, BorderLayout.CENTER);
    }

    /**
     * Uses no background image; ProxSensor.init builds the canvas icon with this constructor.
     */
    public ProxSensorPositionDisplay(ProxSensor s) {
        this(s, null);
    }

    @Override
    public synchronized void initSensorConfig() {
        updateGui();
    }

    @Override
    public synchronized void updateGui() {
        ProxSensor prox = (ProxSensor) sensor;
        // Touch is tested first, so a sensor that reports both touch and proximity shows Touch.
        if (prox.isPressed()) {
            led.setColor(Color.GREEN);
            ledLabel.setText("Touch");
        } else if (prox.isProx()) {
            led.setColor(ColorMap.goldenrod);
            ledLabel.setText("Prox");
        } else {
            led.setColor(Color.white);
            ledLabel.setText("None");
        }
        repaint();
    }

    @Override
    public synchronized void sensorPositionEvent(SensorPositionEvent e) {
        invokeUpdateGui();
    }
}
