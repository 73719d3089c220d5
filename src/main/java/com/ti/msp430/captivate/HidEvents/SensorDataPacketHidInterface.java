package com.ti.msp430.captivate.HidEvents;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;

/**
 * Extends CdcHidInterface to provide Sensor Data Packet Interface  
 */

public class SensorDataPacketHidInterface extends CdcHidInterface 
{

    /**
     * Constructor
     */
    public SensorDataPacketHidInterface() {
		super();
		// DEFAULT_INTERFACE is a field of the parent class, set here after super() returns.
		DEFAULT_INTERFACE = 0;
    }

    /**
     * Open connection and start thread
     * @return True if try to connect successful
     */
    public boolean connect() {
		// call helper method to open connection
		if (!openConnection())
			return false;
		
		// add Start Event to queue
		sendQueueStart();

		// start reader thread
		return startThread();
	}
    
    /**
     * Generate a Start Event
     */
    private void sendQueueStart() {
        // clear the queues
		ElementDataQueue.clear();
		// Stale events from an earlier session are cleared before the start marker is queued, so
		// the marker is the first entry each queue delivers.
		SensorDataQueue.clear();
		TrackpadDataQueue.clear();

		// add Start event
        ElementDataEvent elemEvt = new ElementDataEvent();
		elemEvt.eventType = ElementDataEvent.START_EV;
        ElementDataQueue.put(elemEvt);
        
        SensorDataEvent sensorEvt = new SensorDataEvent();
		sensorEvt.eventType = SensorDataEvent.START_EV;
        SensorDataQueue.put(sensorEvt);
        
        TrackpadDataEvent trackEvt = new TrackpadDataEvent();
		trackEvt.eventType = TrackpadDataEvent.START_EV;
        TrackpadDataQueue.put(trackEvt);
    }

    /**
     * Generate a Stop Event
     */
    private void sendQueueStop() {
        // clear the queues
		ElementDataQueue.clear();
		// Pending data is thrown away so the stop marker reaches listeners at once instead of
		// after a backlog.
		SensorDataQueue.clear();
		TrackpadDataQueue.clear();

		// generate the elementEvent
        ElementDataEvent elemEvt = new ElementDataEvent();
		elemEvt.eventType = ElementDataEvent.STOP_EV;
		ElementDataQueue.put(elemEvt);
		
		// generate the sensorEvent
        SensorDataEvent sensorEvt = new SensorDataEvent();
		sensorEvt.eventType = SensorDataEvent.STOP_EV;
		SensorDataQueue.put(sensorEvt);
		
        TrackpadDataEvent trackEvt = new TrackpadDataEvent();
		trackEvt.eventType = TrackpadDataEvent.STOP_EV;
        TrackpadDataQueue.put(trackEvt);
    }

    /**
     * Close connection and terminate thread
     * @return True if disconnected successfully
     */
    public boolean disconnect() {
        // call ancestor disconnect
        boolean rv = super.disconnect();
        
        // clear queues and send stop event
        sendQueueStop();
        
		// return status
		return rv;
    }

    /**
     * Handle round trip error by emitting an event to CdcDesignCenter
     */
    public void fireUnableToReadEvent() {
        // call ancestor
        super.fireUnableToReadEvent();
        
        // update GUI
        CdcDesignCenter.cdcinstance().setHidConnectionStatus(false);
        
        // send Stop Events
        sendQueueStop();
    }

    /**
     * process received command
     */
    private void processReceivedCmd() {
        // build input array list
        int rbcp[] = new int[cmdIndex];
        // Copies only the valid part of the frame, so handlers can use rbcp.length as the payload
        // length.
        System.arraycopy(cmdBuf, 0, rbcp, 0, cmdIndex);
        
        // print out received command
        if (StaticInfo.getDebug() >= 1) {
            // Builds the hex dump only when debug level 1 or higher is on, to skip the string work
            // otherwise.
            String rv = new String("RX --> ");
            for (int i = 0; i < rbcp.length; i++)
            {
                rv += String.format(" 0x%02X", rbcp[i]);
            }
            StaticInfo.debug(rv, 1);
        }

        // Handle received data from Element Data Notice packet
        if (cmdType == CYCLE_CMD) {

            processElementDataEvent(rbcp);
			
        } // Handle received data from Sensor Data Notice packet
          else if (cmdType == SENSOR_CMD) {
            
            processSensorDataEvent(rbcp);

        } // Handle received data from Trackpad Data Notice packet
          else if (cmdType == TRACKPAD_CMD) {
            
            processTrackpadDataEvent(rbcp);

        } // Handle received data from User Data Notice packet
          else if (cmdType == USER_DATA_CMD) {
            
            processUserDataEvent(rbcp);

        } else {
            // Any unknown command type is treated as a tuning parameter packet, including
            // ERROR_CMD.
            processTuningParamDataEvent(rbcp);
        }
    }
        
    /**
     * Called when byte received event. Assembles command packet and calls process
     * @param b_buf Byte array
     */
    public void fireByteReceivedEvent(byte b_buf[]) 
    {
        // call ancestor method
        super.fireByteReceivedEvent(b_buf);
        
        // Ensure makes sense
        if (b_buf == null || b_buf.length < 4 || b_buf.length - 2 > MAX_CMD_SIZE)
            return;
        
        int b_len = b_buf.length;
        int chksum, sndchksum;
        int i;
        
        // Move data from byte array into local int buffer; add up checksum
        // for comparison to element "-2" which is the received checksum
        // starting with cmdType
        cmdIndex = 0;
        chksum = 0;
        // This is the raw signed byte, so command codes at 0x80 and above become negative here.
        // For example, 0xFF becomes -1, which does not equal ERROR_CMD.
        cmdType = b_buf[cmdIndex];

        // sum-up the bytes
        for (i = 0; i < b_len - 2; i++, cmdIndex++) 
        {
            // The checksum is the plain sum of every byte before the last two, command byte
            // included. It is compared with a 16-bit value, so a long frame of high bytes can go
            // past 0xFFFF and never match.
            cmdBuf[i] = b_buf[i] & 0xFF;  // and with 0xFF converts from signed byte
            chksum += cmdBuf[i];
        }
        
        // get the received checksum value. maintain offsets by calc index+1
        sndchksum = (b_buf[i+1] & 0xFF) << 8;  // MS byte
        // After the loop, i is b_len-2. The checksum is little-endian: b_buf[i] holds the low byte
        // and b_buf[i+1] the high byte.
        sndchksum += (b_buf[i] & 0xFF);        // LS byte

        // compare received checksum with calculated
        if (chksum == sndchksum)
            processReceivedCmd();
        else
            System.out.println("Checksum did not match calc: " + chksum + 
                               " sent: " + sndchksum);
    }

    /**
     * Method to process Element Data event
     * @param rbcp Input arraylist
     */
    protected void processElementDataEvent(int rbcp[]) {

        int sensor = rbcp[1];
        int cycle = rbcp[2];
        // Three bytes form a 24-bit little-endian bitmap. Bits 0-10 are proximity and bits 12-23
        // are touch.
        int prox = (rbcp[3] + (rbcp[4] << 8) + (rbcp[5] << 16));
        
        // shift touch bitmap down to bits 11-0 instead of 23-12
        int touch = ((prox & 0x00FFF800) >> 12);  
        prox &= 0x000007FF;   // strip non-proximity data (bits 23-11)
        
        // element data
        int lta, count;
        int i;
        // Six header bytes are followed by four bytes per element. Leftover bytes that do not fill
        // a whole element are ignored.
        int len = (rbcp.length - 6) / 4;
        int j;

        // Create ElementDataEvent, then loop for elements and transfer data
        // to local buffers
        for (i = 0; i < len; i++) 
        {
            j = i*4 + 6;	// skip header; calc element offset in bytes
            // lta and count are 16-bit little-endian values. For example, bytes 0x34 0x12 give
            // 0x1234.
            lta = rbcp[j] + (rbcp[j+1] << 8);
            count = rbcp[j+2] + (rbcp[j+3] << 8);

            // put buffer on queue
            ElementDataEvent ev = new ElementDataEvent();
            ev.eventType = ElementDataEvent.DATA_EV;
            ev.sensorId = sensor;
            ev.timeCycleId = cycle;
            // The element id is its position in the packet. Bitmap bits above 11 for touch, or
            // above 10 for proximity, shift in as zero.
            ev.elementId = i;
            ev.count = count;
            ev.lta = lta;
            ev.touchState = (((touch >> i) & 0x01) == 1);
            ev.proxState = (((prox >> i) & 0x01) == 1);
			ElementDataQueue.put(ev);
        }
    }

    /**
     * Method to process DataEvent
     * @param rbcp
     */
    protected void processSensorDataEvent(int rbcp[]) {
        SensorDataEvent ev = new SensorDataEvent();
		ev.eventType = SensorDataEvent.DATA_EV;
		ev.id = rbcp[1];
		// Everything after the command byte and the id byte is copied as-is.
		int len = rbcp.length - 2;
		ev.dataBuf = new int[len];
		System.arraycopy(rbcp, 2, ev.dataBuf, 0, len);

		// put buffer on queue
		SensorDataQueue.put(ev);
    }

    /**
     * Method to process TrackpadDataEvent
     * @param rbcp
     */
    protected void processTrackpadDataEvent(int rbcp[]) {
        TrackpadDataEvent ev = new TrackpadDataEvent();
		ev.eventType = TrackpadDataEvent.DATA_EV;
		ev.id = rbcp[1];
		int len = rbcp.length - 2;
		ev.dataBuf = new int[len];
		System.arraycopy(rbcp, 2, ev.dataBuf, 0, len);

		// put buffer on queue
		TrackpadDataQueue.put(ev);
    }

    /**
     * Method to process UserDataEvent
     * @param rbcp
     */
    protected void processUserDataEvent(int rbcp[]) {
        int data;
        int len = rbcp[1];
        // The declared count is capped both by the event's array size and by how many 16-bit pairs
        // the packet actually holds, so reads stay in bounds.
        len = Math.min(len, UserDataEvent.MAX_DATA_PTS);
        len = Math.min(len, (rbcp.length - 2) / 2);
        UserDataEvent ev = new UserDataEvent();
		ev.eventType = UserDataEvent.DATA_EV;
		ev.numPts = len;
                
        // loop and get data points
        for (int i=0; i < len; i++) {
            int offset = 2*i+2;
            // Each point is 16-bit little-endian, starting at byte 2.
            data = rbcp[offset] + (rbcp[offset+1] << 8);
            ev.data[i] = data;
        }
                
		// put buffer on queue
		UserDataQueue.put(ev);
    }

    /**
     * Method to process TuningParamDataEvent
     * @param rbcp
     */
    protected void processTuningParamDataEvent(int rbcp[]) {
        // The packet must be at least seven bytes, or the constructor throws
        // ArrayIndexOutOfBoundsException.
        TuningParamDataQueue.put(new TuningParamDataEvent(rbcp));
    }


}
