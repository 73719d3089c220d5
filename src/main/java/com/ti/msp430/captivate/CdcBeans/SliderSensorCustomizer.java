/*
 * Customizer for slider sensors.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.net.URL;

public class SliderSensorCustomizer extends SensorCustomizer {
	private static final long serialVersionUID = 1L;
	
	public void SliderSensorCustomizer() {

	}

    @Override
    protected void setConfigValues() {
        super.setConfigValues();
        Sensor s = (Sensor)customizedBean;
        if(s.getElements().size() == 0) {
            // A new slider with no elements starts the count spinner at 4.
            numButtonsSpinner.setValue(4);
        }
    }

	public void setObject(Object arg) {
		super.setObject(arg);
		SliderSensor sensor = (SliderSensor)customizedBean;
		// Resets the position, then adds a position display with a background image loaded
		// relative to this class before refreshing the settings.
		sensor.setPosition(0);
		URL url = this.getClass().getResource("images/steel.png");
        addSensorPositionComponent( new SliderSensorPositionDisplay(sensor, url) );
        
		updateSensorSettings();
        
	}
	
}
