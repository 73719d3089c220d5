/*
 * Shows a wheel sensor's position as a knob needle with the numeric value beneath it, stacked
 * vertically between two empty padding panels. updateGui maps the position range onto a full
 * 360-degree turn and colours the knob dot green while the wheel is pressed and red otherwise.
 * Each position event calls invokeUpdateGui, which leads to updateGui.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.Knob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WheelSensorPositionDisplay extends SensorPositionDisplay {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so these are null after deserialization; updateGui checks for null before using
	 * them.
	 */
	private transient Knob positionGauge;
    private transient JLabel positionLabel; 

	public WheelSensorPositionDisplay(WheelSensor s, URL imageURL) {
		super(s, imageURL);
		setOpaque(false);
		JPanel innerPanel = new JPanel();
		innerPanel.setOpaque(false);
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		JPanel padPanel = new JPanel();
		padPanel.setOpaque(false);
		// Empty padding above the knob, matched by a second pad added below the label.
		padPanel.add(new JLabel(""), BorderLayout.CENTER);
		innerPanel.add(padPanel);
		positionGauge = new Knob();
		innerPanel.add(positionGauge);
		positionGauge.setNeedleDegrees(0.0);
		positionGauge.setClockwise(true);
		positionGauge.setDotColor(ColorMap.red);
		JPanel labPanel = new JPanel();
		labPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		labPanel.setOpaque(false);
		positionLabel = new JLabel(Integer.toString(s.getPosition()));
		labPanel.add(positionLabel, BorderLayout.CENTER);
		innerPanel.add(labPanel);
		add(innerPanel, BorderLayout.CENTER);
		
		padPanel = new JPanel();
		padPanel.setOpaque(false);
		padPanel.add(new JLabel(""), BorderLayout.CENTER);
		innerPanel.add(padPanel);
		// The preferred size is taken from the inner panel once all four rows have been added.
		setPreferredSize(innerPanel.getPreferredSize());
	}
	
    public WheelSensorPositionDisplay (WheelSensor s)
    {
    	this (s, null);
    }
    
	public synchronized void updateGui() {
		WheelSensor wheel = (WheelSensor)sensor;
		// The positions are spread over a full turn. For example, a minimum of 0 and maximum of 63
		// give 64 positions of 5.625 degrees each, so position 16 points to 90 degrees. With no
		// resolution parameter the count is 1, and position 0 stays at 0 degrees.
		int positionCount = wheel.getMaxPositionValue() - wheel.getMinPositionValue() + 1;
		double degreesPerPosition = 360.0/positionCount;
		int needleDegrees = (int)Math.round(((wheel.getPosition()-wheel.getMinPositionValue())*degreesPerPosition));
		if (positionGauge != null) {
			positionGauge.setNeedleDegrees(needleDegrees);
			if (wheel.isPressed())
				positionGauge.setDotColor(Color.GREEN);
			else
				positionGauge.setDotColor(ColorMap.red);
		}
		if (positionLabel != null)
			positionLabel.setText(Integer.toString(wheel.getPosition()));
		repaint();
	}

	public synchronized void sensorPositionEvent(SensorPositionEvent e) {
		invokeUpdateGui();
	}

}
