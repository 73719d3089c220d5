/*
 * A wheel sensor bean that turns incoming sensor data events into a position and a pressed flag,
 * which WheelSensorPositionDisplay reads to draw its knob. Tuning parameters come from
 * WheelTuningParam.xml in the design center's sensor directory, and the highest position is
 * derived from the Desired_Resolution parameter. The element limits of 3 to 12 are set both in
 * init and after deserialization.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;
import com.ti.msp430.captivate.Tuning.ParamFactory;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;

public class WheelSensor extends Sensor {

	private static final long serialVersionUID = -5413168058540914354L;
	
	/**
	 * Transient, so after deserialization the position is 0 and the sensor is not pressed.
	 */
	transient int position = 0;
	transient boolean pressed = false;
	
	public WheelSensor() {
		super();
		ParamFactory.buildParameters(CdcDesignCenter.cdcinstance().getSensorDir() +
										"/WheelTuningParam.xml", this, tuningParams);
	}
	
	public void initTuningParams() {
		// The file is read only when no parameter map exists, so parameters built in the
		// constructor are not loaded twice.
		if (tuningParams == null) {
			super.initTuningParams();
			ParamFactory.buildParameters(CdcDesignCenter.cdcinstance().getSensorDir() +
											"/WheelTuningParam.xml", this, tuningParams);
		}
	}
	
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
	
	public boolean isPressed() {
		return pressed;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}

	public int getMinPositionValue() {
		return 0;
	}
	
	public int getMaxPositionValue() {
		// The positions run from 0 to resolution minus one: for example, a Desired_Resolution of
		// 64 gives a maximum of 63. Without the parameter the result is 0.
		if (tuningParams != null) {
			TuningParam p = tuningParams.get("Desired_Resolution");
			if (p != null)
				return (p.getCurrVal()-1);
		}
		return 0;
	}
	
	/**
	 * Override ToolComponent's updateIcon to allow wheel-specific
	 * beanIcon creation.
	 */
	public void updateIcon() {
	    // Outside design time this does nothing; at design time the base icon is created only
	    // once, when none exists yet.
	    if (Beans.isDesignTime() == true) {
	      if (beanIcon == null)
	      {
	    	    super.updateIcon();	        
	      }
	   }
	}
	
	/**
	 * Override Sensor's readObject to preserve wheel-specific info with serialization
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();
		// The element limits are set again after reading, to the same values init uses.
		maxElements = 12;
        minElements = 3;
	}
	
	protected void init() {
		super.init();
		maxElements = 12;
        minElements = 3;
		beanIcon = new WheelSensorPositionDisplay(this);
		beanIcon.setEnabled(false);
	}
	
	public boolean sensorDataEvent(SensorDataEvent e) {
		boolean retval=false;
		if (e.eventType==SensorDataEvent.DATA_EV) {
			//16-bit little-endian position, 0xFFFF when not touched
			int data = e.dataBuf[0]+(e.dataBuf[1]<<8);
			// Events for other sensor ids are ignored, and the method returns false.
			if (e.id==getId()) {
				// A reading of 0xFFFF keeps the last position and only clears the pressed flag.
				if (data != 0xFFFF ) {
					setPosition(data);
					setPressed(true);
				}
				else  
					setPressed(false);
				retval=true;
				// Base handling and logging run after the position is updated, so both see the new
				// values.
				super.sensorDataEvent(e);
				HidDataLogger.logData(this);
			}
		}
		return retval;
	}
	
}
