/*
 * Tests merged cells in MultiSpanCellTable and its helpers. It covers CellSpan's combine and split
 * bookkeeping of anchors and spans, and the table's cell rectangles, hit testing and painting for
 * a merged region. It also checks that AttributiveCellRenderer picks colours by model column
 * rather than view column, and that GroupableTableHeader grows with nested ColumnGroups. Each test
 * gets a fresh 3-row by 4-column model, since JUnit makes a new instance per test.
 */
package com.ti.msp430.Table.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Test;

class MultiSpanCellTableTest {

    private final AttributiveCellTableModel model = new AttributiveCellTableModel(3, 4);
    private final MultiSpanCellTable table = new MultiSpanCellTable(model);

    @Test
    void combineIsRepeatableAndSplitRestoresSingleCells() {
        CellSpan span = model.getCellAttribute();
        // Row 1, columns 1 to 3 become one region anchored at (1, 1); getAnchor returns {row,
        // column} and getSpan returns {rows, columns}.
        span.combine(new int[] {1}, new int[] {1, 2, 3});
        // Re-merging over merged cells replaces the regions it overlaps.
        span.combine(new int[] {1}, new int[] {2, 3});
        // Merging columns 2 and 3 again leaves (1, 1) as a single cell and makes (1, 2) the anchor
        // of a 1 by 2 region.
        assertArrayEquals(new int[] {1, 1}, span.getSpan(1, 1));
        assertArrayEquals(new int[] {1, 2}, span.getAnchor(1, 3));
        // Merging 1 to 3 once more absorbs that region: (1, 3) points back to (1, 1), and a
        // non-anchor cell such as (1, 2) reports the whole region's span.
        span.combine(new int[] {1}, new int[] {1, 2, 3});
        assertArrayEquals(new int[] {1, 1}, span.getAnchor(1, 3));
        assertArrayEquals(new int[] {1, 3}, span.getSpan(1, 2));

        // Splitting an unmerged cell leaves the merged region in row 1 as it is.
        span.split(0, 0);
        assertArrayEquals(new int[] {1, 3}, span.getSpan(1, 1));

        // Splitting at the anchor gives each of the three cells back its own anchor and a 1 by 1
        // span.
        span.split(1, 1);
        for (int col = 1; col < 4; col++) {
            assertArrayEquals(new int[] {1, col}, span.getAnchor(1, col));
            assertArrayEquals(new int[] {1, 1}, span.getSpan(1, col));
        }
    }

    @Test
    void mergedRegionIsOneCellOnScreen() {
        // The rectangles are taken before the merge, while each column still has its own cell.
        Rectangle first = table.getCellRect(1, 1, false);
        Rectangle last = table.getCellRect(1, 3, false);
        model.getCellAttribute().combine(new int[] {1}, new int[] {1, 2, 3});
        model.getCellAttribute().setBackground(Color.RED, 1, 1);

        Rectangle merged = first.union(last);
        for (int col = 1; col < 4; col++) {
            assertEquals(merged, table.getCellRect(1, col, false));
        }
        // A point inside the old last cell resolves to the anchor's column 1.
        Point inLastCell = new Point(last.x + 2, last.y + 2);
        assertEquals(1, table.rowAtPoint(inLastCell));
        assertEquals(1, table.columnAtPoint(inLastCell));

        // Painted once in the anchor's colour: no grid line crosses the merged cell.
        table.setDefaultRenderer(Object.class, new AttributiveCellRenderer());
        table.setSize(table.getPreferredSize());
        BufferedImage image = new BufferedImage(table.getWidth(), table.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        table.paint(g);
        g.dispose();
        // Samples at mid-height of the merged row, one pixel left of where columns 2 and 3 start
        // (spacing included), which is where a vertical grid line would be drawn.
        int middle = merged.y + merged.height / 2;
        for (int col = 2; col < 4; col++) {
            int gridX = table.getCellRect(0, col, true).x - 1;
            assertEquals(Color.RED.getRGB(), image.getRGB(gridX, middle));
        }
    }

    @Test
    void rendererPaintsColoredCellByModelColumn() {
        AttributiveCellRenderer renderer = new AttributiveCellRenderer();
        // Rows 0 and 2 of model column 0 turn orange.
        model.getCellAttribute().setBackground(Color.ORANGE, new int[] {0, 2}, new int[] {0});
        table.setBackground(Color.WHITE);
        // View column 1 shows model column 0 after the move.
        table.moveColumn(0, 1);

        // Row 2 in view column 1 is model cell (2, 0), so it is orange. Row 1 there was not
        // coloured, and view column 0 now shows model column 1, so both fall back to the table's
        // white.
        assertEquals(Color.ORANGE, renderer.getTableCellRendererComponent(table, "a", false, false, 2, 1).getBackground());
        assertEquals(Color.WHITE, renderer.getTableCellRendererComponent(table, "b", false, false, 1, 1).getBackground());
        assertEquals(Color.WHITE, renderer.getTableCellRendererComponent(table, "c", false, false, 2, 0).getBackground());
    }

    @Test
    void headerGrowsByOneRowPerGroupLevel() {
        GroupableTableHeader header = new GroupableTableHeader(table.getColumnModel());
        table.setTableHeader(header);
        header.setUI(new GroupableTableHeaderUI());
        // The header height with no groups, a single row of column titles.
        int plain = header.getPreferredSize().height;

        ColumnGroup outer = new ColumnGroup("outer");
        ColumnGroup inner = new ColumnGroup("inner");
        TableColumn column = table.getColumnModel().getColumn(1);
        inner.add(column);
        outer.add(inner);
        outer.add(table.getColumnModel().getColumn(2));
        // Two group levels (outer above inner) plus the column row give three rows of the plain
        // height.
        header.addColumnGroup(outer);
        assertEquals(3 * plain, header.getPreferredSize().height);
    }
}
