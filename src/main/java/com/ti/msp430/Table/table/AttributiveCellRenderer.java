package com.ti.msp430.Table.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Cell renderer that paints an unselected cell in the background set for it in an
 * AttributiveCellTableModel, or else in the table background.
 */
public class AttributiveCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    private Border cellNoFocusBorder;

    /**
     * Sets the border of cells that do not have the focus, e.g. a thin line for a grid look.
     */
    public void setNoFocusBorder(Border border) {
        cellNoFocusBorder = border;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Super sets the value and the selection colours. The background is then set for every
        // unselected cell, also back to the table background, because this one renderer draws
        // every cell.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isSelected) {
            Color background = null;
            TableModel model = table.getModel();
            if (model instanceof AttributiveCellTableModel) {
                background = ((AttributiveCellTableModel) model).getCellAttribute()
                        .getBackground(row, table.convertColumnIndexToModel(column));
            }
            setBackground(background != null ? background : table.getBackground());
        }
        // A cell with the focus keeps the focus border set by super.
        if (!hasFocus && cellNoFocusBorder != null) {
            setBorder(cellNoFocusBorder);
        }
        return this;
    }
}
