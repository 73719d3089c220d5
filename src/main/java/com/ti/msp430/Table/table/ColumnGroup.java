package com.ti.msp430.Table.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * A header cell drawn by GroupableTableHeaderUI above neighbouring columns. Groups can hold
 * columns and other groups.
 */
public class ColumnGroup {

    private final String text;
    /**
     * Holds TableColumn and ColumnGroup objects in insertion order. findPath matches columns by
     * identity, not by equals.
     */
    private final List<Object> children = new ArrayList<Object>();

    public ColumnGroup(String text) {
        this.text = text;
    }

    public void add(TableColumn column) {
        children.add(column);
    }

    public void add(ColumnGroup group) {
        children.add(group);
    }

    String getText() {
        return text;
    }

    /**
     * Appends this group and the nested groups down to the column to path, outermost first.
     * @return false, leaving path as it was, when the column is not in this group
     */
    boolean findPath(TableColumn column, List<ColumnGroup> path) {
        // Pushed before the children are searched and popped on a miss, so on success path ends at
        // the group that directly holds the column.
        path.add(this);
        for (Object child : children) {
            if (child == column
                    || (child instanceof ColumnGroup && ((ColumnGroup) child).findPath(column, path))) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
