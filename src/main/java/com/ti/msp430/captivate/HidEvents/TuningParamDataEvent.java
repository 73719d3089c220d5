package com.ti.msp430.captivate.HidEvents;

/**
 * Data event class for tuning command packet received from CDC
 */
public class TuningParamDataEvent 
{
	// Event Variables
        public int cmd;
        public int readWrite;
        public int sensorId;
        public int cycleNum;
        public int elementNum;
        public int value;
	
        /**
         * Constructor
         */
        public TuningParamDataEvent() {
            // Intending this to be used as a report type event; set vars to invalid values
            cmd = 0xff;
            // 0xff in every field marks an event that holds no data from the device.
            readWrite = 0xff;
            sensorId = 0xff;
            cycleNum = 0xff;
            elementNum = 0xff;
            value = 0xff;
        }
        
        /**
         * Constructor taking raw data
         * @param rawData 
         */
        public TuningParamDataEvent(int[] rawData) {
                // CDC parameter packet format:
                // cmd, readWrite, sensorId, cycleId, elementId, value LS, value MS
            
                cmd = rawData[0];
                // rawData must have at least seven entries, one per byte of the packet.
                readWrite = rawData[1];
                sensorId = rawData[2];
                cycleNum = rawData[3];
                elementNum = rawData[4];
                int lsvalue = rawData[5];
                int msvalue = rawData[6];
                // The value is 16-bit little-endian. For example, LS 0x10 and MS 0x02 give 0x0210,
                // which is 528.
                value = (msvalue << 8) + lsvalue;
        }

        /**
         * Convert TuningParamDataEvent to byte array packet
         * @return byte array
         */
        public byte[] toByteArray() {
            // cmd, readWrite, sensorId, cycleId, elementId, value LS, value MS
            byte[] packet = new byte[7];
            
            // The byte layout matches the parsing constructor, so a parsed packet converts back to
            // the same seven bytes.
            packet[0] = (byte) (cmd & 0xff);
            packet[1] = (byte) (readWrite & 0xff);
            packet[2] = (byte) (sensorId & 0xff);
            packet[3] = (byte) (cycleNum & 0xff);
            packet[4] = (byte) (elementNum & 0xff);
            packet[5] = (byte) (value & 0xff);
            // Only the low 16 bits of value are sent; higher bits are dropped.
            packet[6] = (byte) ((value >> 8) & 0xff);
            return packet;
        }
        
}
