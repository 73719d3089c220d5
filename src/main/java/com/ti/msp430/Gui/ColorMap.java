/*
 * Holds shared Color constants that GUI code reads straight from the class, each built once at
 * class load from a packed 0xRRGGBB int with full opacity.
 */
package com.ti.msp430.Gui;

import java.awt.Color;

/**
 * Named colours used across the GUI, with the standard X11 colour-name values.
 */
public final class ColorMap {

    public static final Color black = new Color(0x000000);
    public static final Color blue = new Color(0x0000FF);
    /**
     * The int packs one byte per channel, so 0xDAA520 gives red 0xDA = 218, green 0xA5 = 165 and
     * blue 0x20 = 32.
     */
    public static final Color goldenrod = new Color(0xDAA520);
    public static final Color green = new Color(0x00FF00);
    public static final Color lightcyan = new Color(0xE0FFFF);
    public static final Color lightgray = new Color(0xD3D3D3);
    public static final Color lightgreen = new Color(0x90EE90);
    public static final Color lightpink = new Color(0xFFB6C1);
    public static final Color navajowhite = new Color(0xFFDEAD);
    public static final Color powderblue = new Color(0xB0E0E6);
    public static final Color red = new Color(0xFF0000);
    public static final Color wheat = new Color(0xF5DEB3);
    public static final Color white = new Color(0xFFFFFF);

    /**
     * The private constructor keeps the class from being instantiated, so the colours are reached
     * only as static fields.
     */
    private ColorMap() {
    }
}
