package com.ti.msp430.captivate.Cdc;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.TrackPadSensor;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.HidEvents.UserDataEvent;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A basic class for logging HID communication data to a file
 * - Set up fields describing the format of the file
 * - Allow logging to commence and halt mid-stream
 *   (e.g. we could have gained access to communication mid-stream)
 *
 */
public class HidDataLogger {

    // States
    private static boolean isRecording = false;
    // CSV file handles
    private static BufferedWriter elementStream = null;
    /**
     * All state is static, so every instance shares one set of streams; there is only one
     * recording at a time.
     */
    private static BufferedWriter sensorStream = null;
    private static BufferedWriter userDataStream = null;
    private static BufferedWriter trackpadStream = null;
    private static long startTimeStamp = 0;

    /**
     * Constructing an instance clears the shared handles without closing them, so a stream that is
     * open at that moment is left open and can no longer be reached.
     */
    public HidDataLogger() {
        isRecording = false;
        elementStream = null;
        sensorStream = null;
        userDataStream = null;
        trackpadStream = null;
    }

    /**
     * Check the recording state
     * @return true if we are actively recording
     */
    public static synchronized boolean isRecording() {
        return isRecording;
    }

    /**
     * Start recording data
     * @param elements file handle for recording element data
     * @param sensors file handle for recording sensor data
     * @param userData file handle for recording user data
     * @param trackpads file handle for recording trackpad data
     */
    public static synchronized void startRecording(File elements, File sensors,
            File userData, File trackpads) {

        // Check for a state change
        if (!isRecording) {
            // Starting
            CdcDesignCenter.setStatus("Starting record");
            // The flag is set before any file is opened; if opening fails, the files opened so far
            // are closed again and recording stops.
            isRecording = true;
            startTimeStamp = System.currentTimeMillis();
            // Start logging
            try {
                // Setup the element CSV file
                FileWriter out = new FileWriter(elements.getAbsoluteFile());
                elementStream = new BufferedWriter(out);
                elementStream.write("TimeStamp(ms),Channel,Sensor,Element,Lta,Count,Prox,Touch,TouchThresh,ProxThresh");
                elementStream.newLine();
                // Setup the sensor CSV file
                out = new FileWriter(sensors.getAbsoluteFile());
                sensorStream = new BufferedWriter(out);
                sensorStream.write("TimeStamp(ms),Sensor,Position");
                sensorStream.newLine();
                // Setup the user data CSV file
                out = new FileWriter(userData.getAbsoluteFile());
                userDataStream = new BufferedWriter(out);
                String str = "TimeStamp(ms),";
                // Writes a fixed 29 value columns, v0 to v28, each with a trailing comma; user
                // data rows with a different numPts will not line up with this header.
                for (int i=0; i< UserDataEvent.MAX_DATA_PTS; i++) {
                    // Add the column name
                    str += String.format("v%d,",i);
                }
                userDataStream.write(str);
                userDataStream.newLine();
                // Setup the trackpad data CSV file
                if (CdcDesignCenter.cdcinstance().isTrackPadSupported()) {
                    out = new FileWriter(trackpads.getAbsoluteFile());
                    trackpadStream = new BufferedWriter(out);
                    trackpadStream.write("TimeStamp(ms),Sensor,Gesture,X,Y");
                    trackpadStream.newLine();
                }
            } catch (IOException e) {
                Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
                StaticInfo.error("Cannot record data: " + e.getMessage());
                stopRecording();
            }
        }
    }

    /**
     * Stop recording data
     */
    public static synchronized void stopRecording() {

        // Check for a state change
        if (isRecording) {
            // Stopping
            CdcDesignCenter.setStatus("Stopping record");
            isRecording = false;
            // Close the streams
            // Each stream that is open is closed, even if closing another one throws
            try (BufferedWriter e1 = elementStream; BufferedWriter s = sensorStream;
                    BufferedWriter u = userDataStream; BufferedWriter t = trackpadStream) {
                elementStream = null;
                sensorStream = null;
                userDataStream = null;
                trackpadStream = null;
            } catch (IOException e) {
                Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Get the timestamp relative to the start of the recording
     *
     * @return milliseconds
     */
    public static synchronized long getRelativeTimeStamp() {
        // Only meaningful after startRecording; before the first start it returns the time since
        // the epoch, because startTimeStamp is 0.
        return System.currentTimeMillis() - startTimeStamp;
    }

    /**
     * Log a channel data update
     *
     * @param channel Channel object to log
     * @return true if channel data was updated
     */
    public static synchronized boolean logData(Channel channel) {

        // Check recording state
        if (elementStream == null) {
            return false;
        }

        // Get the needed data
        Element elem = channel.getElement();
        Sensor sensor = elem.getSensor();
        int touch = 0;
        int prox = 0;
        if (elem.getProx()) {
            prox = 1;
        }
        if (elem.getTouch()) {
            touch = 1;
        }
        int lta = channel.getLta();
        int count = channel.getCount();

        // Log the data
        try {
            // Both thresholds are derived from lta; names go in unquoted, so a comma in a name
            // shifts the columns.
            elementStream.write(String.format("%d,%s,%s,%s,%d,%d,%d,%d,%d,%d", getRelativeTimeStamp(), channel.getName(), sensor.getName(), elem.getName(), lta,
                    count, prox, touch, channel.calcTouchThreshold(lta), channel.calcProxThreshold(lta)));
            elementStream.newLine();
            // Flushing every row keeps the file complete up to the last update even if the program
            // ends without stopRecording.
            elementStream.flush();
        } catch (IOException e) {
            Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
        }
        // Returns true even when the write failed; false means only that no recording was active.
        return true;
    }

    /**
     * Log the sensor data
     * @param sensor Sensor object to log
     */
    public static synchronized void logData(Sensor sensor) {


        // Check recording state
        if (sensorStream == null) {
            return;
        }

        // Get the needed data
        int position = sensor.getPosition();

        // Log the data
        try {
            sensorStream.write(String.format("%d,%s,%d", getRelativeTimeStamp(), sensor.getName(), position));
            sensorStream.newLine();
            sensorStream.flush();
        }      catch (IOException e) {
            Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Log the user data
     * @param ev event containing character information
     */
    public static synchronized void logData(UserDataEvent ev) {

        // Check recording state
        if (userDataStream == null) {
            return;
        }

        // Get timestamp
        long time = System.currentTimeMillis() - startTimeStamp;

        // Log the data
        try {
            String str = String.format("%d,", time);
            // Writes ev.numPts values, which may differ from the 29 header columns.
            for (int i=0; i< ev.numPts; i++) {
                str += String.format("%d,", ev.data[i]);
            }
            userDataStream.write(str);
            userDataStream.newLine();
            userDataStream.flush();
        }      catch (IOException e) {
            Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Log a trackpad position update
     * @param bean trackpad sensor bean object
     * @param gesture value written to the Gesture column
     * @param posArr array of points
     */
    public static synchronized void logData(TrackPadSensor bean, int gesture, ArrayList<Point> posArr) {

        // Check recording state
        if (trackpadStream == null) {
            return;
        }

        // Log the data
        try {
            // Log the timestamp, bean name and gesture value
            trackpadStream.write(String.format("%d,%s,%d", getRelativeTimeStamp(), bean.getName(), gesture));
            // Log each position
            for (Point pt : posArr) {
                trackpadStream.write(String.format(",%d,%d", pt.x, pt.y));
            }
            // Flush the writer
            trackpadStream.newLine();
            trackpadStream.flush();
        }      catch (IOException e) {
            Logger.getLogger(HidDataLogger.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
