package com.ti.msp430.Table.table;

/**
 * Merging of table cells. A merged region is shown as one cell anchored at its top-left cell.
 * Rows and columns are model indices.
 */
public interface CellSpan {

    /**
     * Merges a rectangle of cells into one cell anchored at (rows[0], cols[0]). Merged regions
     * that overlap the rectangle are split first, so running it again on merged cells is safe.
     * @param rows consecutive rows, ascending
     * @param cols consecutive columns, ascending
     */
    void combine(int[] rows, int[] cols);

    /**
     * Splits the merged region that holds (row, col) back into single cells. Does nothing on a
     * cell that is not merged.
     */
    void split(int row, int col);

    /**
     * @return {row, col} of the anchor of the region that holds (row, col), or the cell itself
     *         when it is not merged
     */
    int[] getAnchor(int row, int col);

    /**
     * @return {rows, cols} covered by the region that holds (row, col); {1, 1} for a single cell
     */
    int[] getSpan(int row, int col);
}
