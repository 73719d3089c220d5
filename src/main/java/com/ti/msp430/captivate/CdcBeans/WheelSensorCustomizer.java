/*
 * Customizer for a wheel sensor. After the base setup it resets the wheel to position 0, adds a
 * knob display drawn over a steel image, and sets the element spinner to 3 when the sensor has no
 * elements yet.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.net.URL;

public class WheelSensorCustomizer extends SensorCustomizer {

	private static final long serialVersionUID = 1L;

	public void WheelSensorCustomizer() {
	}

	protected void setConfigValues() {
		super.setConfigValues();
		Sensor sensor = (Sensor)customizedBean;
		Integer numButtons = new Integer(sensor.getElements().size());
		// A sensor with no elements starts at 3, which is the wheel's minimum element count.
		if (numButtons.intValue()==0)
			numButtonsSpinner.setValue(new Integer(3));			
	}
	
	
	public void setObject(Object obj) {

		super.setObject(obj);

		WheelSensor wheel = (WheelSensor)customizedBean;
		wheel.setPosition(0);
		URL imageURL = getClass().getResource("images/steel.png");
		addSensorPositionComponent(new WheelSensorPositionDisplay(wheel, imageURL));
		updateSensorSettings();		
	}
		
}
