/*
 * Shows a sensor's two error flags, negative touch and max count error, as colored circle icons
 * inside check boxes, with a button that clears both. The panel listens to the sensor only while
 * it is part of a displayed component tree. Each position event turns the icon of any set flag
 * red. Icons never return to gray on their own, so a flag stays shown until Clear resets both the
 * sensor flags and the icons. Repaints go through GuiUpdateQueue instead of being done directly.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorCircleIcon;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HtmlLocalLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SensorFaultFlagDisplay extends JPanel implements SensorPositionEventListener, ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed as the diameter to both flag icons.
	 */
	final static int LED_DIAMETER = 15;
	
	protected transient  Sensor sensor;
	protected transient JCheckBox negativeTouch;
	protected transient ColorCircleIcon negativeTouchIcon;
	protected transient JCheckBox maxErrorCount;
	protected transient ColorCircleIcon maxErrorCountIcon;
	private transient JButton clearButton;
	
	public SensorFaultFlagDisplay(Sensor sensor) {
		super();		
		this.sensor = sensor;
		// The help pages for both labels are looked up in this absolute sensor directory.
		String helpPath = new File(CdcDesignCenter.cdcinstance().getSensorDir()).getAbsolutePath(); 
		
		setOpaque(false);
		
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setBorder(BorderFactory.createTitledBorder("Sensor Error Status Flags"));
		
		// Negative Touch Detect
		JPanel NegTouchPanel = new JPanel();
		NegTouchPanel.setLayout(new BoxLayout(NegTouchPanel, BoxLayout.LINE_AXIS));
		HtmlLocalLabel negTouchLbl = new HtmlLocalLabel("Negative Touch Detect", CdcDesignCenter.getFrame(), new File(helpPath+"/NegativeTouchFaultFlag.html"));
		NegTouchPanel.add(negTouchLbl);
		NegTouchPanel.add(Box.createHorizontalGlue());
		NegTouchPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		negativeTouchIcon = new ColorCircleIcon(Color.LIGHT_GRAY, LED_DIAMETER);
		// The icon is the check box's own image, so changing the icon's color is what shows the
		// flag state.
		negativeTouch = new JCheckBox(negativeTouchIcon);
		negativeTouch.addActionListener(this);
		NegTouchPanel.add(negativeTouch);
		
		this.add(NegTouchPanel);
		
		// Max Count Error
		JPanel MaxCountErrPanel = new JPanel();
		MaxCountErrPanel.setLayout(new BoxLayout(MaxCountErrPanel, BoxLayout.LINE_AXIS));
		HtmlLocalLabel maxCountErrLbl = new HtmlLocalLabel("Max Count Error", CdcDesignCenter.getFrame(), new File(helpPath+"/MaxErrorCountFaultFlag.html"));
		MaxCountErrPanel.add(maxCountErrLbl);
		MaxCountErrPanel.add(Box.createHorizontalGlue());
		MaxCountErrPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		maxErrorCountIcon = new ColorCircleIcon(Color.LIGHT_GRAY, LED_DIAMETER);
		maxErrorCount = new JCheckBox(maxErrorCountIcon);
		maxErrorCount.addActionListener(this);
		MaxCountErrPanel.add(maxErrorCount);
		
		this.add(MaxCountErrPanel);

		// Add clear button at the bottom
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

		clearButton = new JButton("Clear Flags");
		clearButton.addActionListener(this);
		clearButton.setSelected(false);
		panel.add(clearButton);
		
		this.add(panel);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The listener is added here and removed in removeNotify, so a panel taken off screen
		// stops getting sensor events.
		sensor.addSensorPositionEventListener(this);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		sensor.removeSensorPositionEventListener(this);
	}

	public synchronized void initSensorConfig() {
		
	}
	
	public synchronized void updateGui() {
		this.repaint();
	}
	
	protected void invokeUpdateGui() {
		GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
			public synchronized void run() {
				updateGui();
			}
		}));
	}
	
	public void sensorPositionEvent(SensorPositionEvent spe) {
		
		// Only sets red and never sets gray, so a flag that clears on the sensor still shows red
		// until Clear is pressed.
		if(sensor.isNegativeTouchDetectFlag())
			negativeTouchIcon.setColor(Color.RED);
		if(sensor.isMaxCountErrorFlag())
			maxErrorCountIcon.setColor(Color.RED);
		
		invokeUpdateGui();
	}
	
	public void actionPerformed(ActionEvent e) {
		// Check box clicks also arrive here but are ignored, so they change nothing on the sensor.
		if (e.getSource() == clearButton) {
			sensor.setNegativeTouchDetectFlag(false);
			negativeTouchIcon.setColor(Color.LIGHT_GRAY);
			
			sensor.setMaxCountErrorFlag(false);
			maxErrorCountIcon.setColor(Color.LIGHT_GRAY);
			
			invokeUpdateGui();
		}
	}
}
