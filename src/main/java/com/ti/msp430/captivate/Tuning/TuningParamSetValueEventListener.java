package com.ti.msp430.captivate.Tuning;

/**
 * Interface to implement when writing listener
 */
public interface TuningParamSetValueEventListener {

    /**
     * Called after a watched tuning parameter changes to a different value.
     */
    public void tuningParamSetValueEvent(TuningParamSetValueEvent evt);
}
