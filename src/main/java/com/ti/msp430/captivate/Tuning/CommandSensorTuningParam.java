/*
 * Ties a command button to one sensor. The button is shown only when the sensor's capacitance mode
 * suits the parameter's sensorType. Its frame carries the command, the read or write flag and the
 * sensor id, and every other payload byte is 0xff.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.captivate.CdcBeans.Sensor;

public class CommandSensorTuningParam extends CommandTuningParam  {

    private static final long serialVersionUID = 1L;
    protected Sensor sensor;

    public CommandSensorTuningParam(String name, String description, int cmd, Sensor sensor) {
        super(name, description, cmd);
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
     * Carries no value, so bytes 3 to 6 are all 0xff. Example: cmd 5 with write and sensor 2 sums
     * to 5 + 1 + 2 + 4 × 255 = 1028 = 0x404, so both checksum bytes are 0x04.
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
        byteArray[5] = (byte) filler;
        byteArray[5+1] = (byte) filler;
  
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
