package com.ti.msp430.Table.table;

import java.awt.Color;

/**
 * Per-cell background colours. Rows and columns are model indices.
 */
public interface ColoredCell {

    /**
     * @return the background set for the cell, or null when none is set
     */
    Color getBackground(int row, int col);

    /**
     * Sets the background of a single cell, given by model row and column.
     */
    void setBackground(Color color, int row, int col);

    /**
     * Sets the background of every cell in rows x cols.
     */
    void setBackground(Color color, int[] rows, int[] cols);
}
