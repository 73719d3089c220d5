package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Proximity sensor with a single element. It reports proximity and touch; both states and the
 * position are transient and set only from incoming sensor data.
 */
public class ProxSensor extends Sensor {

    private static final long serialVersionUID = 1L;

    private transient int position = 0;
    private transient boolean pressed = false;
    private transient boolean prox = false;

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * @return true while the sensor is touched
     */
    @Override
    public boolean isPressed() {
        return pressed;
    }

    public void setProx(boolean prox) {
        this.prox = prox;
    }

    /**
     * @return true while something is in proximity of the sensor
     */
    public boolean isProx() {
        return prox;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * The icon built in init() is kept; a new one is made only when there is none.
     */
    @Override
    public void updateIcon() {
        if (Beans.isDesignTime()) {
            if (beanIcon == null) {
                super.updateIcon();
            }
        }
    }

    // Restores the element limits when a sensor is deserialized; they match init().
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // These values replace whatever limits the stream held, so a deserialized prox sensor
        // always has exactly one element, as after init().
        maxElements = 1;
        minElements = 1;
    }

    @Override
    protected void init() {
        super.init();
        maxElements = 1;
        minElements = 1;
        position = 0;
        pressed = false;
        prox = false;
        // The base init() runs first, so these one-element limits and the icon override the base
        // values.
        beanIcon = new ProxSensorPositionDisplay(this);
        beanIcon.setEnabled(false);
    }

    /**
     * Reads the 16-bit little-endian position (0xFFFF when not touched; the last position is then
     * kept) and the flags in byte 3: 0x01 touch, 0x04 proximity.
     */
    @Override
    public boolean sensorDataEvent(SensorDataEvent e) {
        if (e.eventType == SensorDataEvent.DATA_EV && e.id == getId()) {
            // The position is two bytes, low byte first. For example, bytes 0x34 and 0x12 give
            // 0x1234.
            int data = e.dataBuf[0] + (e.dataBuf[1] << 8);
            // 0xFFFF means no touch position, so the last reported position stays in place.
            if (data != 0xFFFF) {
                setPosition(data);
            }
            setPressed((e.dataBuf[3] & 0x01) != 0);
            setProx((e.dataBuf[3] & 0x04) != 0);
            // The base class reads the error flags from the same byte 3 (0x10 and 0x40). Its
            // return value is not used here.
            super.sensorDataEvent(e);
            // Logging runs after every field is updated, so the logged values match this event.
            HidDataLogger.logData(this);
            return true;
        }
        // Events of other types, or for other sensor ids, change nothing here.
        return false;
    }
}
