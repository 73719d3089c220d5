package com.ti.msp430.Table.table;

import javax.swing.table.DefaultTableModel;

/**
 * Table model that also keeps cell spans and cell backgrounds, for MultiSpanCellTable and
 * AttributiveCellRenderer.
 */
public class AttributiveCellTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;
    private final CellAttribute cellAttribute;

    /**
     * The cell attributes cover numRows x numColumns model cells, also when a subclass reports
     * fewer columns.
     */
    public AttributiveCellTableModel(int numRows, int numColumns) {
        super(numRows, numColumns);
        // The attribute grid keeps this size. Rows added to the model later count as single cells
        // without a colour.
        cellAttribute = new CellAttribute(numRows, numColumns);
    }

    /**
     * @return the spans and colours of the cells; it is both a CellSpan and a ColoredCell
     */
    public CellAttribute getCellAttribute() {
        return cellAttribute;
    }
}
