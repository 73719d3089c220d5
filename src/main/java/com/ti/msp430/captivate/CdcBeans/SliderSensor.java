/*
 * Slider sensor bean that keeps the latest touch position and pressed state from incoming sensor
 * data. init sets the element limits to 3 to 12 and builds the icon panel. initTuningParams adds
 * slider parameters from an XML file to the base parameters. The top position comes from the
 * Desired_Resolution parameter. sensorDataEvent decodes each data event for this sensor's id,
 * updates position and pressed, and then hands the event to the base class and the data logger.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;
import com.ti.msp430.captivate.Tuning.ParamFactory;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.awt.BorderLayout;
import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class SliderSensor extends Sensor {
	
	private static final long serialVersionUID = -5413168058540914354L;

	private transient int position=0;
    private transient boolean pressed = false;


    @Override
    public void initTuningParams() {
        // Runs only when no parameters exist, so repeated calls do not load the slider XML twice.
        // The base call comes first so the XML adds to its parameter map.
        if(tuningParams==null) {
    		super.initTuningParams(); // Do base class params
    		// Add slider sensor params
    		ParamFactory.buildParameters(CdcDesignCenter.cdcinstance().getSensorDir()+"/SliderTuningParam.xml", this, tuningParams);
        }
    }

    public void setPressed(boolean press)
    {
        pressed = press;
    }

    @Override
    public boolean isPressed()
    {
        return pressed;
    }

    public void setPosition(int pos)
    {
        position = pos;
    }

	@Override
    public int getPosition()
    {
        return position;
    }
	
	public int getMinPositionValue() {
		return 0;
	}
	
	public int getMaxPositionValue() {
		// Positions run from 0 to resolution minus 1; for example, a Desired_Resolution of 100
		// gives 99. Without parameters or that entry the result is 0.
		if(tuningParams != null) {
			TuningParam maxPosParam = tuningParams.get("Desired_Resolution");
			if(maxPosParam != null) {
				return (maxPosParam.getCurrVal()-1);
			}
		}
		return 0; 
	}
        
     public void updateIcon() {
        // At design time the icon is built only once. At run time this method does nothing.
        if (Beans.isDesignTime()) {
            // Initialize the icon once only
            if(beanIcon == null)
                super.updateIcon();
        }
    }
      
    private JPanel createSliderDisplay() {
        JPanel sliderIcon = new JPanel();
        sliderIcon.setOpaque(false);
        sliderIcon.setLayout(new BoxLayout(sliderIcon, BoxLayout.PAGE_AXIS));

        JPanel sliderView = new JPanel();
        sliderView.setOpaque(false);

		SliderSensorPositionDisplay positionDisplay = new SliderSensorPositionDisplay(this);
		sliderView.add(positionDisplay,BorderLayout.CENTER);
        sliderIcon.add(sliderView);
        return sliderIcon;	
	}

    // Restores the min/max element defaults when a sensor is deserialized
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Sets the same 3 to 12 element limits that init uses. position and pressed are transient
        // and come back as 0 and false.
        in.defaultReadObject();
        maxElements = 12;
        minElements = 3;
    }
	
	@Override
	protected void init() {
		super.init(); 
		maxElements = 12;
        minElements = 3;
		position = 0;
		pressed = false;
		beanIcon = createSliderDisplay();
		// The icon panel is kept disabled.
		beanIcon.setEnabled(false);
	}

    @Override
    public boolean sensorDataEvent(SensorDataEvent e)
    {
        if(e.eventType == SensorDataEvent.DATA_EV) {
            int tmpPos;
            int[] dataBuf = e.dataBuf;
            // Two bytes, low byte first: dataBuf {0x34, 0x12} gives 0x1234 = 4660.
            tmpPos = dataBuf[0]+(dataBuf[1]<<8);

            // calling sensor may not be this specific sensor
            if(e.id != this.getId())
                return false;

            // if no touch is detected than pos equals 0xffff
            if(tmpPos == 0xffff)
            {
                // The last position is kept; only the pressed state drops.
                this.setPressed(false);
            } else
            {
                this.setPosition(tmpPos);
                this.setPressed(true);
            }

            // Reached only for this sensor's own id, so events for other sensors return false
            // without reaching the base class or the logger.
            super.sensorDataEvent(e);

			HidDataLogger.logData(this);

            return true;
        } else
            return false;
    }
}
