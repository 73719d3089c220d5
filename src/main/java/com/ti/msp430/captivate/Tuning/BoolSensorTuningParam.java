/*
 * Ties a boolean tuning value to one sensor. The parameter is shown only when the sensor's
 * capacitance mode suits the parameter's sensorType. Replies are accepted only when both command
 * and sensor id match. Frames carry the sensor id, and both cycle and channel bytes are set to
 * 0xff.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

public class BoolSensorTuningParam extends BoolTuningParam {

    private static final long serialVersionUID = 1L;
    protected Sensor sensor;

    public BoolSensorTuningParam(String name, String description, int cmd, boolean defVal, Sensor sensor) {
        super(name, description, cmd, defVal);
        this.sensor = sensor;
    }

    // only displays if the current mode matches that specified
    @Override
    public boolean isParamDisplayable() {
        // check sensor mode vs param mode
        if (
            ((sensor.getCapMode() == Sensor.CapMode.MUTUAL) && (sensorType != SensorType.SELF_ONLY)) ||
            ((sensor.getCapMode() == Sensor.CapMode.SELF) && (sensorType != SensorType.MUTUAL_ONLY))
           )
            return super.isParamDisplayable();
        else
            return false;
    }

    /**
     * Filters on sensor id here; BoolTuningParam checks only the command.
     */
    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent tpde) {
        if ((tpde.cmd == cmd) && (tpde.sensorId == sensor.getId())) { 
            return super.tuningParamDataEvent(tpde);
        }
        return false;
    }

    /**
     * filler of -1 becomes byte 0xff. Example: cmd 5, write, sensor 2, two 0xff bytes and value 1
     * sum to 519 = 0x207, so byte 7 is 0x07 and byte 8 is 0x02.
     */
    @Override
    protected byte [] createByteArray(boolean bRead) {
        byte[] byteArray = new byte[9];
        int filler = -1;
      
        byteArray[0] = (byte)(cmd & 0xff);
        byteArray[1] = (byte)(bRead ? 0 : 1);
        byteArray[2] = (byte) filler;
        byteArray[2] = (byte) (sensor.getId() & 0xff);
        byteArray[3] = (byte) filler;
        byteArray[4] = (byte) filler;
        int val = getCurrVal();
        byteArray[5] = (byte)(val & 0xff);
        byteArray[5+1] = (byte)((val >> 8) & 0xff);
  
        // do checksum
        int checksum = 0;
        for (int i = 0; i < 7; i++) {
            checksum = checksum + (byteArray[i] & 0xff);
        }
        byteArray[7] = (byte)(checksum & 0xff);
        byteArray[7+1] = (byte)((checksum >> 8) & 0xff);

        return byteArray;
    }
}
