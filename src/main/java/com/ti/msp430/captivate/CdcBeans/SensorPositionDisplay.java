/*
 * Background image panel tied to one sensor, subscribed to its position events only while on
 * screen. updateGui and initSensorConfig do nothing here, and queued updates reach updateGui
 * through GuiUpdateQueue.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.BackgroundImagePanel;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;

import java.net.URL;

public class SensorPositionDisplay extends BackgroundImagePanel implements SensorPositionEventListener {

	private static final long serialVersionUID = 1L;
	protected Sensor sensor;
	
	public SensorPositionDisplay(Sensor sensor, URL backgroundImageUrl) {
		super(backgroundImageUrl);
		this.sensor = sensor;
	}
	
	public SensorPositionDisplay(Sensor sensor) {
		// With a null URL the panel is built without a background image.
		this(sensor, null);
	}

	@Override
	public void addNotify() {
		super.addNotify();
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
	}
	
	protected void invokeUpdateGui() {
		GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
			public synchronized void run() {
				updateGui();
			}
		}));
	}
	
	public void sensorPositionEvent(SensorPositionEvent e) {
		throw new UnsupportedOperationException("Not supported yet.");
	}	
}
