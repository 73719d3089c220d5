package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Group of 1 to 12 buttons. The position is the index of the touched button. Position and pressed
 * state are transient and set only from incoming sensor data.
 */
public class ButtonGroupSensor extends Sensor {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized sensor starts at position 0 and not pressed, the same as after
     * init().
     */
    private transient int position = 0;
    private transient boolean pressed = false;

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * The icon built in init() is kept and its LEDs are remade for the current element count; a
     * new icon is made only when there is none.
     */
    @Override
    public void updateIcon() {
        // The icon is changed only at design time; at run time it is left as it is.
        if (Beans.isDesignTime()) {
            if (beanIcon == null) {
                super.updateIcon();
            } else if (beanIcon instanceof ButtonGroupSensorPositionDisplay) {
                ((ButtonGroupSensorPositionDisplay) beanIcon).initSensorConfig();
            }
        }
    }

    // Restores the element limits when a sensor is deserialized; they match init().
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // These are set after defaultReadObject, so they replace whatever the stream restored for
        // these fields.
        maxElements = 12;
        minElements = 1;
    }

    @Override
    protected void init() {
        super.init();
        maxElements = 12;
        minElements = 1;
        position = 0;
        pressed = false;
        beanIcon = new ButtonGroupSensorPositionDisplay(this);
        beanIcon.setEnabled(false);
    }

    /**
     * Reads the 16-bit little-endian position (0xFFFF when nothing is touched; the last position
     * is then kept) and the touch flag, bit 0x01 of byte 3.
     */
    @Override
    public boolean sensorDataEvent(SensorDataEvent e) {
        if (e.eventType == SensorDataEvent.DATA_EV && e.id == getId()) {
            // Byte 0 is the low byte and byte 1 the high byte, so bytes 0x05 and 0x00 give
            // position 5.
            int data = e.dataBuf[0] + (e.dataBuf[1] << 8);
            if (data != 0xFFFF) {
                setPosition(data);
            }
            setPressed((e.dataBuf[3] & 0x01) != 0);
            // This runs only after position and pressed already hold this event's values.
            super.sensorDataEvent(e);
            HidDataLogger.logData(this);
            return true;
        }
        // Other event types, and data for another sensor id, are not handled here.
        return false;
    }
}
