/*
 * Builds the customizer view for a ButtonGroupSensor by adding a position display, backed by an
 * image resource next to this class.
 */
package com.ti.msp430.captivate.CdcBeans;

import java.net.URL;

/**
 * Sensor customizer with a ButtonGroupSensorPositionDisplay as its position view.
 */
public class ButtonGroupSensorCustomizer extends SensorCustomizer {
    private static final long serialVersionUID = 1L;

    @Override
    public void setObject(Object obj) {
        super.setObject(obj);
        ButtonGroupSensor sensor = (ButtonGroupSensor) customizedBean;
        // getResource returns null when the image is missing; the display also accepts a null
        // image.
        URL url = this.getClass().getResource("images/steel.png");
        addSensorPositionComponent(new ButtonGroupSensorPositionDisplay(sensor, url));
        updateSensorSettings();
    }
}
