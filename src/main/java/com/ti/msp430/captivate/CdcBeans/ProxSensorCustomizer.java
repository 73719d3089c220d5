/*
 * Once the bean is set, resets the sensor's position to 0, adds a proximity LED view over a
 * background image resource, then refreshes the shown settings.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.net.URL;

/**
 * Sensor customizer with a ProxSensorPositionDisplay as its position view.
 */
public class ProxSensorCustomizer extends SensorCustomizer {
    private static final long serialVersionUID = 1L;

    @Override
    public void setObject(Object obj) {
        super.setObject(obj);
        ProxSensor sensor = (ProxSensor) customizedBean;
        sensor.setPosition(0);
        URL url = this.getClass().getResource("images/steel.png");
        addSensorPositionComponent(new ProxSensorPositionDisplay(sensor, url));
        updateSensorSettings();
    }
}
