package com.ti.msp430.Gui;

import javax.swing.JTextField;

/**
 * Text field holding a double. Text that is not a finite number is refused: getValue keeps the last
 * valid value.
 */
public class NumericField extends JTextField {

    private static final long serialVersionUID = 1L;
    /**
     * Never NaN or infinite unless setValue was given such a value.
     */
    private double value;

    /**
     * Constructor
     * @param value initial value
     * @param columns field width in columns
     */
    public NumericField(double value, int columns) {
        super(columns);
        setValue(value);
    }

    /**
     * Value in the field
     * @return the typed number, or the last valid value when the text is not a finite number
     */
    public double getValue() {
        try {
            // Besides plain decimals, parseDouble accepts exponents such as 1e3 and suffixes such
            // as 2.5d.
            double d = Double.parseDouble(getText().trim());
            // parseDouble also accepts "NaN" and "Infinity"
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                value = d;
            }
        } catch (NumberFormatException ex) {
            // keep the last valid value
        }
        return value;
    }

    /**
     * Show a value
     * @param v value
     */
    public void setValue(double v) {
        value = v;
        // Double.toString may use exponent form, e.g. 1.0E-4 for 0.0001, which getValue parses
        // back.
        setText(Double.toString(v));
    }
}
