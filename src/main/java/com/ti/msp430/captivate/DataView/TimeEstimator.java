package com.ti.msp430.captivate.DataView;

import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Framework element for estimating the time it takes to scan a sensor
 */
public class TimeEstimator
{
    /**
     * Controller this time calculation is based on
     */
    private transient Controller controller;

    /**
     * Estimation constants
     */
    private transient ArrayList<Integer> timeEstCaposc;
    private transient Integer timeEstStableTime;

    public TimeEstimator(final Controller controller)
    {
        this.controller = controller;
        // Defaults for four oscillator settings, indexed 0 to 3 by the loop below.
        this.timeEstCaposc = new ArrayList<Integer>(Arrays.asList(16000000, 14700000, 13100000, 11200000));
        this.timeEstStableTime = 320;
    }

    /**
     * Set the constants for this estimator
     * @param element XML element containing configuration data
     */
    public void setConstants(final org.jdom2.Element element)
    {
        if(element != null)
        {
            this.timeEstCaposc.clear();
            for(String oscSpeed: element.getChildText("caposc").split(" "))
            {
                // Replaces the defaults with the device's oscillator values; the noise-immunity
                // loop reads indices 0..3, so four are expected.
                this.timeEstCaposc.add(Integer.parseInt(oscSpeed));
            }

            // Throws NumberFormatException if stabletime is missing or not numeric.
            this.timeEstStableTime = Integer.parseInt(element.getChildText("stabletime"));
        }
    }

    /**
     * Returns the estimated capTouch sensing time period for the given sensor for a full scan.
     *
     * The parameters used in the time calculation are:
     * 1. number of timeCycles
     * 2. conversionCount
     * 3. Freq Divider
     * 4. chargeHold length
     * 5. transferSample length
     *
     * @param sensor
     *            The {@link Sensor} which will be used to calculate the time period.
     * @return The duration in ms for the sensor to complete a full scan.
     */
    public double calcSensorTimePeriod(final Sensor sensor)
    {
        double timeSum = 0;

        double timePeriod = 0;

        boolean isNoiseImmunity = this.controller.isEnableNoiseImmunity();

        int timeCycles = sensor.getTimeCycles().size();

        double conversionCount = sensor.getParameterValue("Conversion_Count");

        // Divider is a power of two: a parameter of 3 gives 8.
        int freqDivider = 1 << sensor.getParameterValue("Frequency_Divider");

        // Phase lengths are stored minus one, so 0 means one clock.
        double chargeLen = sensor.getParameterValue("Charge_Hold_Phase_Length") + 1;

        double transferLen = sensor.getParameterValue("Transfer_Sample_Phase_Length") + 1;

        int caposcRange;

        if(isNoiseImmunity)
        {
            // Noise immunity sums over four oscillator frequencies; otherwise only the first is
            // used.
            caposcRange = 4;
        }
        else
        {
            caposcRange = 1;
        }

        for(Integer i = 0; i < caposcRange; i++)
        {
            double oscSelection = this.timeEstCaposc.get(i);
            // Seconds per cycle: with divider 1, phases 2 and 2, 100 conversions at 16 MHz gives
            // 400/16e6 plus 320/16e6 = 45 microseconds.
            timeSum += (((freqDivider) / oscSelection) * (chargeLen + transferLen))
                    * conversionCount + (this.timeEstStableTime / oscSelection);
        }

        timePeriod = timeCycles * timeSum;

        // Converts seconds to milliseconds.
        timePeriod = timePeriod * 1000;

        return timePeriod;
    }

    public TreeMap<String, Double> calcSensorTimePeriods()
    {
        TreeMap<String, Double> result = new TreeMap<String, Double>();
        for(Sensor sensor: this.controller.getConnectedSensors().values())
        {
            result.put(sensor.getName(), calcSensorTimePeriod(sensor));
        }

        return result;
    }

    /**
     * Returns the estimate Touch engine scan rate, in milliseconds.
     * This uses the controller rate rather than the calculated sensor times.
     *
     * @return The user's estimate duration cycle time in ms.
     */
    public int getReportRate()
    {
        // Returns the controller setting, not the computed sensor times.
        return this.controller.getParameterValue("Active_Mode_Scan_Rate_ms");
    }
}
