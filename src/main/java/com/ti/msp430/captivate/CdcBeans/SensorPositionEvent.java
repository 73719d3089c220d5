/*
 * Event object carrying the sensor whose position data changed.
 */
package com.ti.msp430.captivate.CdcBeans;

public class SensorPositionEvent {
	public Sensor sensor;
}
