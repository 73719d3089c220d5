package com.ti.msp430.Table.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Header UI for a GroupableTableHeader: each level of column groups adds a row, as tall as a
 * plain header, above the column headers. A column in fewer groups has a taller header cell;
 * columns whose headers are all empty add no row of their own.
 */
public class GroupableTableHeaderUI extends BasicTableHeaderUI {

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension size = super.getPreferredSize(c);
        // Each group level adds one levelHeight row on top of the plain height. For example, a
        // levelHeight of 20, a plain height of 20 and depth 2 give 60; depth 0 leaves the size
        // unchanged.
        size.height += levelHeight(c) * getDepth();
        return size;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Without groups, all painting is left to the basic header UI.
        if (getDepth() == 0) {
            super.paint(g, c);
            return;
        }
        GroupableTableHeader groupHeader = (GroupableTableHeader) header;
        int levelHeight = levelHeight(c);
        Rectangle clip = g.getClipBounds();
        TableColumnModel columns = header.getColumnModel();
        // Insertion order keeps groups in the order their first column is met, left to right. Each
        // rectangle then grows as later columns of the same group follow.
        Map<ColumnGroup, Rectangle> groupRects = new LinkedHashMap<ColumnGroup, Rectangle>();
        int x = 0;
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            int width = column.getWidth();
            List<ColumnGroup> path = groupHeader.getColumnGroups(column);
            for (int level = 0; level < path.size(); level++) {
                Rectangle rect = groupRects.get(path.get(level));
                if (rect == null) {
                    // A group starts at the x of its first column, on the row of its nesting
                    // level.
                    groupRects.put(path.get(level), new Rectangle(x, level * levelHeight, width, levelHeight));
                } else {
                    rect.width += width;
                }
            }
            TableCellRenderer renderer = column.getHeaderRenderer() != null
                    ? column.getHeaderRenderer() : header.getDefaultRenderer();
            // For example, with levelHeight 20, header height 60 and one group, the column cell
            // spans y 20 to 60.
            int y = path.size() * levelHeight;
            paintCell(g, clip, renderer, column.getHeaderValue(), i, new Rectangle(x, y, width, header.getHeight() - y));
            x += width;
        }
        // Groups are painted after all column cells, with the default renderer and column index
        // -1.
        for (Map.Entry<ColumnGroup, Rectangle> entry : groupRects.entrySet()) {
            paintCell(g, clip, header.getDefaultRenderer(), entry.getKey().getText(), -1, entry.getValue());
        }
        // Drops the renderer components added to the pane during this paint.
        rendererPane.removeAll();
    }

    private void paintCell(Graphics g, Rectangle clip, TableCellRenderer renderer, Object value, int column,
            Rectangle rect) {
        // Cells outside the clip are skipped before the renderer is asked for a component.
        if (rect.intersects(clip)) {
            Component component = renderer.getTableCellRendererComponent(header.getTable(), value, false, false,
                    -1, column);
            rendererPane.paintComponent(g, component, header, rect.x, rect.y, rect.width, rect.height, true);
            if (component instanceof JComponent && ((JComponent) component).getBorder() == null) {
                // Some look and feels (Nimbus) give header cells no border here; draw plain separators.
                int right = rect.x + rect.width - 1;
                int bottom = rect.y + rect.height - 1;
                g.setColor(Color.GRAY);
                g.drawLine(right, rect.y, right, bottom);
                g.drawLine(rect.x, bottom, right, bottom);
            }
        }
    }

    /**
     * @return the height of one header row: that of the plain header, and at least that of a cell
     *         with text, so that groups show also above columns whose headers are empty
     */
    private int levelHeight(JComponent c) {
        int plain = super.getPreferredSize(c).height;
        Component cell = header.getDefaultRenderer().getTableCellRendererComponent(header.getTable(), "X", false,
                false, -1, -1);
        return Math.max(plain, cell.getPreferredSize().height);
    }

    /**
     * @return the number of group levels above the columns; 0 without groups
     */
    private int getDepth() {
        GroupableTableHeader groupHeader = (GroupableTableHeader) header;
        TableColumnModel columns = header.getColumnModel();
        int depth = 0;
        // Recomputed on every size query and paint by searching all groups for every column.
        for (int i = 0; i < columns.getColumnCount(); i++) {
            depth = Math.max(depth, groupHeader.getColumnGroups(columns.getColumn(i)).size());
        }
        return depth;
    }
}
