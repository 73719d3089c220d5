package com.ti.msp430.Table.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableModel;

/**
 * Table that shows the cells merged in its AttributiveCellTableModel as single cells: a merged
 * region has one cell rectangle, is painted once and answers for all its cells with its anchor.
 * The columns are expected in model order.
 */
public class MultiSpanCellTable extends JTable {

    private static final long serialVersionUID = 1L;

    public MultiSpanCellTable(TableModel model) {
        super(model);
        setUI(new MultiSpanCellTableUI());
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        CellSpan cellSpan = getCellSpan();
        // Off-table cells and models without spans get the plain rectangle, so callers can still
        // ask for cells past the table edge.
        if (cellSpan == null || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return super.getCellRect(row, column, includeSpacing);
        }
        // Spans are kept by model column. The anchor column is converted back to the view to
        // measure it.
        int[] anchor = cellSpan.getAnchor(row, convertColumnIndexToModel(column));
        int[] size = cellSpan.getSpan(anchor[0], anchor[1]);
        int anchorColumn = convertColumnIndexToView(anchor[1]);
        Rectangle rect = super.getCellRect(anchor[0], anchorColumn, includeSpacing);
        // Unions the anchor with the region's bottom-right cell. For example, an anchor at (2, 1)
        // with span {2, 3} covers rows 2 to 3 and view columns 1 to 3. Adding view offsets only
        // works with columns in model order.
        rect.add(super.getCellRect(anchor[0] + size[0] - 1, anchorColumn + size[1] - 1, includeSpacing));
        return rect;
    }

    @Override
    public int rowAtPoint(Point point) {
        int[] anchor = anchorAt(point);
        // Any point inside a merged region answers with the anchor's row, so the region acts as
        // its anchor cell.
        return anchor == null ? super.rowAtPoint(point) : anchor[0];
    }

    @Override
    public int columnAtPoint(Point point) {
        int[] anchor = anchorAt(point);
        return anchor == null ? super.columnAtPoint(point) : convertColumnIndexToView(anchor[1]);
    }

    /**
     * @return {row, model column} of the anchor of the cell under the point, or null when the
     *         point is off the cells or the model keeps no spans
     */
    private int[] anchorAt(Point point) {
        CellSpan cellSpan = getCellSpan();
        // A point off the cells gives -1 here, and the caller falls back to the plain answer.
        int row = super.rowAtPoint(point);
        int column = super.columnAtPoint(point);
        if (cellSpan == null || row < 0 || column < 0) {
            return null;
        }
        return cellSpan.getAnchor(row, convertColumnIndexToModel(column));
    }

    /**
     * @return true when the view cell is single or the anchor of a merged region
     */
    private boolean isAnchor(int row, int column) {
        CellSpan cellSpan = getCellSpan();
        if (cellSpan == null) {
            return true;
        }
        int modelColumn = convertColumnIndexToModel(column);
        int[] anchor = cellSpan.getAnchor(row, modelColumn);
        // Compared in model columns, as the spans are stored.
        return anchor[0] == row && anchor[1] == modelColumn;
    }

    private CellSpan getCellSpan() {
        TableModel model = getModel();
        return model instanceof AttributiveCellTableModel
                ? ((AttributiveCellTableModel) model).getCellAttribute() : null;
    }

    /**
     * Paints each merged region once, with grid lines only around it.
     */
    private static class MultiSpanCellTableUI extends BasicTableUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            MultiSpanCellTable spanTable = (MultiSpanCellTable) table;
            Rectangle clip = g.getClipBounds();
            // Every cell is visited, not only those in the clip, because a region anchored outside
            // the clip can still reach into it.
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    Rectangle cell = table.getCellRect(row, column, true);
                    // Only the anchor paints, and the rectangle is that of the whole region, so
                    // each merged region is drawn once.
                    if (spanTable.isAnchor(row, column) && cell.intersects(clip)) {
                        paintGrid(g, cell);
                        paintCell(g, row, column);
                    }
                }
            }
            rendererPane.removeAll();
        }

        /**
         * Draws the right and bottom grid lines of a cell, in the spacing it includes.
         */
        private void paintGrid(Graphics g, Rectangle cell) {
            // Lines sit on the last pixel column and row of the rectangle with spacing. Cells on
            // the top and left table edge get no line there.
            int right = cell.x + cell.width - 1;
            int bottom = cell.y + cell.height - 1;
            g.setColor(table.getGridColor());
            if (table.getShowVerticalLines()) {
                g.drawLine(right, cell.y, right, bottom);
            }
            if (table.getShowHorizontalLines()) {
                g.drawLine(cell.x, bottom, right, bottom);
            }
        }

        private void paintCell(Graphics g, int row, int column) {
            // Without spacing, so the content stays clear of the grid lines drawn in the spacing.
            Rectangle rect = table.getCellRect(row, column, false);
            if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
                // The editor is a child of the table and paints itself.
                Component editor = table.getEditorComponent();
                // Moved to the region rectangle, so an editor on an anchor covers the whole merged
                // cell.
                editor.setBounds(rect);
                editor.validate();
            } else {
                Component renderer = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                rendererPane.paintComponent(g, renderer, table, rect.x, rect.y, rect.width, rect.height, true);
            }
        }
    }
}
