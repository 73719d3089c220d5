package com.ti.msp430.DesignCenter;

import java.io.Serializable;

/**
 * One connection point of a bean: an input or an output with a name, a data type and the place
 * (side and slot index on that side) where the bean box draws it.
 */
public class EndPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dataType;
    private final String side;
    private final int sideIndex;
    private final boolean input;

    /**
     * @param side "left", "right", "top" or "bottom"
     */
    public EndPoint(String name, int dataType, String side, int sideIndex, boolean input) {
        this.name = name;
        this.dataType = dataType;
        this.side = side;
        this.sideIndex = sideIndex;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public String getSide() {
        return side;
    }

    public int getSideIndex() {
        return sideIndex;
    }

    public boolean isInput() {
        return input;
    }
}
