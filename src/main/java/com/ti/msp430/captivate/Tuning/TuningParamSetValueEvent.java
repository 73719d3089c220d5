package com.ti.msp430.captivate.Tuning;

/**
 * Event fired when Tuning Parameter is update
 */
public class TuningParamSetValueEvent {
    //parameter whose value was set
    public TuningParam tuningParam;
}
