package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

/**
 * Integer parameter tied to one sensor; frames carry the sensor id and only replies for that
 * sensor are accepted.
 */
public class IntSensorTuningParam extends IntTuningParam {

    private static final long serialVersionUID = 1L;
    protected Sensor sensor;

    public IntSensorTuningParam(String paramName, String description, int defaultVal,
            int defaultMinVal, int defaultMaxVal, int cmd, Sensor sensor) {
        super(paramName, description, defaultVal, defaultMinVal, defaultMaxVal, cmd);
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

    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent tpde) {
        // Replies must match both the command and this sensor's id, so sensors that share a cmd
        // each take only their own reply.
        if ((tpde.cmd == cmd) && (tpde.sensorId == sensor.getId())) {
            // The inherited handler queues the update on the GUI queue and returns true.
            return super.tuningParamDataEvent(tpde);
        }
        return false;
    }

    @Override
    protected byte [] createByteArray(boolean bRead) {
        // Frame: cmd, read(0)/write(1), sensor id, 0xFF, 0xFF, 16-bit value little-endian, then a
        // 16-bit checksum of bytes 0 to 6.
        byte[] byteArray = new byte[9];

        byteArray[0] = (byte)(cmd & 0xff);
        byteArray[1] = (byte)(bRead ? 0 : 1);
        // Only the low 8 bits of the sensor id are sent.
        byteArray[2] = (byte)(sensor.getId() & 0xff);
        byteArray[3] = (byte) 0xff;
        byteArray[4] = (byte) 0xff;
        int val = getCurrVal();
        byteArray[5] = (byte)(val & 0xff);
        byteArray[6] = (byte)((val >> 8) & 0xff);

        // do checksum
        int checksum = 0;
        // Example: cmd 0x86, read, sensor 2, value 100 gives 0x86+0+0x02+0xFF+0xFF+0x64+0 = 0x2EA,
        // sent as 0xEA then 0x02.
        for (int i = 0; i < 7; i++) {
            checksum = checksum + (byteArray[i] & 0xff);
        }
        byteArray[7] = (byte)(checksum & 0xff);
        byteArray[8] = (byte)((checksum >> 8) & 0xff);

        return byteArray;
    }
}
