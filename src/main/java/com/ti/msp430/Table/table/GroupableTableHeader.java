package com.ti.msp430.Table.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header holding column groups; GroupableTableHeaderUI draws them above the column headers.
 * Without groups it is a plain header.
 */
public class GroupableTableHeader extends JTableHeader {

    private static final long serialVersionUID = 1L;
    /**
     * Top-level groups only. Nested groups are reached through their parents.
     */
    private final List<ColumnGroup> columnGroups = new ArrayList<ColumnGroup>();

    public GroupableTableHeader(TableColumnModel model) {
        super(model);
        // A group covers neighbouring columns, so the columns keep their places.
        setReorderingAllowed(false);
    }

    public void addColumnGroup(ColumnGroup group) {
        columnGroups.add(group);
    }

    /**
     * @return the groups that hold the column, outermost first; empty when none does
     */
    List<ColumnGroup> getColumnGroups(TableColumn column) {
        // findPath pops everything it pushed on each miss, so after a full miss the list is empty.
        List<ColumnGroup> path = new ArrayList<ColumnGroup>();
        for (ColumnGroup group : columnGroups) {
            // The first top-level group that holds the column wins, so a column added to two
            // groups shows under the one added first.
            if (group.findPath(column, path)) {
                break;
            }
        }
        return path;
    }
}
