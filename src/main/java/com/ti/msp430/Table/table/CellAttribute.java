package com.ti.msp430.Table.table;

import java.awt.Color;

/**
 * Spans and background colours of the cells of one table model, sized rows x cols when made.
 * Cells outside that grid count as single cells without a colour.
 */
public class CellAttribute implements CellSpan, ColoredCell {

    /**
     * span[r][c] is {rows, cols} of the region for an anchor (both at least 1), and the
     * non-positive offset {anchor row - r, anchor col - c} for a cell covered by a region.
     */
    private final int[][][] span;
    private final Color[][] background;

    public CellAttribute(int rows, int cols) {
        // Each cell starts as its own 1 x 1 anchor.
        span = new int[rows][cols][];
        background = new Color[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                span[r][c] = new int[] {1, 1};
            }
        }
    }

    @Override
    public void combine(int[] rows, int[] cols) {
        // Only the first entries and the array lengths are used: rows {2, 3} and cols {0, 1, 2}
        // make a 2 x 3 region anchored at (2, 0).
        int row0 = rows[0];
        int col0 = cols[0];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < cols.length; j++) {
                // Existing regions that overlap are split first, so no cell keeps an offset to an
                // anchor outside the new region.
                split(row0 + i, col0 + j);
            }
        }
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < cols.length; j++) {
                // Example: cell (3, 2) in a region anchored at (2, 0) gets {-1, -2}. The anchor's
                // {0, 0} is overwritten below.
                span[row0 + i][col0 + j] = new int[] {-i, -j};
            }
        }
        span[row0][col0] = new int[] {rows.length, cols.length};
    }

    @Override
    public void split(int row, int col) {
        int[] anchor = getAnchor(row, col);
        int[] size = getSpan(row, col);
        for (int i = 0; i < size[0]; i++) {
            for (int j = 0; j < size[1]; j++) {
                span[anchor[0] + i][anchor[1] + j] = new int[] {1, 1};
            }
        }
    }

    @Override
    public int[] getAnchor(int row, int col) {
        // A positive first entry marks an anchor; zero or negative marks an offset. Cells outside
        // the grid are their own anchor.
        if (!contains(row, col) || span[row][col][0] > 0) {
            return new int[] {row, col};
        }
        return new int[] {row + span[row][col][0], col + span[row][col][1]};
    }

    @Override
    public int[] getSpan(int row, int col) {
        if (!contains(row, col)) {
            return new int[] {1, 1};
        }
        int[] anchor = getAnchor(row, col);
        // Returns a copy, so callers cannot change the stored span.
        return span[anchor[0]][anchor[1]].clone();
    }

    @Override
    public Color getBackground(int row, int col) {
        return contains(row, col) ? background[row][col] : null;
    }

    @Override
    public void setBackground(Color color, int row, int col) {
        // Unlike getBackground, an index outside the grid throws ArrayIndexOutOfBoundsException.
        background[row][col] = color;
    }

    @Override
    public void setBackground(Color color, int[] rows, int[] cols) {
        for (int row : rows) {
            for (int col : cols) {
                background[row][col] = color;
            }
        }
    }

    private boolean contains(int row, int col) {
        return row >= 0 && col >= 0 && row < span.length && col < span[row].length;
    }
}
