package com.ti.msp430.Gui;

import javax.swing.JTextField;

/**
 * Text field holding an int. Text that is not an integer is refused: getValue keeps the last valid
 * value.
 */
public class IntegerField extends JTextField {

    private static final long serialVersionUID = 1L;
    /**
     * Last value that parsed; changed only by setValue or by getValue reading valid text.
     */
    private int value;

    /**
     * Constructor
     * @param value initial value
     * @param columns field width in columns
     */
    public IntegerField(int value, int columns) {
        super(columns);
        setValue(value);
    }

    /**
     * Value in the field
     * @return the typed integer, or the last valid value when the text is not an integer
     */
    public int getValue() {
        try {
            // Spaces around the number are trimmed; values outside the int range throw and so also
            // keep the last value.
            value = Integer.parseInt(getText().trim());
        } catch (NumberFormatException ex) {
            // keep the last valid value
        }
        return value;
    }

    /**
     * Show a value
     * @param v value
     */
    public void setValue(int v) {
        // The stored value and the text match after this call.
        value = v;
        setText(Integer.toString(v));
    }
}
