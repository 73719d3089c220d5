/*
 * Callback for components that track a sensor's position updates.
 */
package com.ti.msp430.captivate.CdcBeans;

public interface SensorPositionEventListener {
	public void sensorPositionEvent(SensorPositionEvent e);

}
