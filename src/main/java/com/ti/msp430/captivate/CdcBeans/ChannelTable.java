/*
 * Channels passed to initDisplay are sorted by the integer parsed from their names, giving the
 * rows, one value slot per row and an id-to-row map. Each element data event is matched to a row
 * and stored under the table's monitor, and elementDataUpdate then queues one GUI refresh per
 * batch. Every model read takes that same monitor.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table of the last element data of a set of channels, one row per channel in channel-id order.
 * The columns follow the element data log, plus Delta = |Count - LTA|.
 */
public class ChannelTable extends JPanel implements ElementDataEventListener {

    private static final long serialVersionUID = 1L;

    /**
     * Names 3 to 9 must keep the order of the array built in elementDataEvent: column 5, Delta,
     * reads values[row][2].
     */
    private static final String[] COLUMNS = { "Channel", "Sensor", "Element", "LTA", "Count",
            "Delta", "Prox", "Touch", "Touch Threshold", "Prox Threshold" };
    /** Columns before this one are names; the rest come from values. */
    private static final int FIRST_VALUE_COLUMN = 3;

    private Channel[] rows = new Channel[0];
    /** Last values per row, in column order from FIRST_VALUE_COLUMN; null until data arrives. */
    private int[][] values = new int[0][];
    /** Maps a channel id (its name parsed as an integer) to its row. */
    private TreeMap<Integer, Integer> channelIdToRow = new TreeMap<Integer, Integer>();

    private final ChannelTableModel model = new ChannelTableModel();

    public ChannelTable(Collection<Channel> channels) {
        super(new BorderLayout());
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        initDisplay(channels);
    }

    /**
     * Rebuilds the rows for the given channels; earlier values are dropped.
     */
    public void initDisplay(Collection<Channel> displayChannels) {
        synchronized (this) {
            TreeMap<Integer, Channel> sorted = new TreeMap<Integer, Channel>();
            for (Channel channel : displayChannels) {
                // A name that is not an integer throws NumberFormatException. Two channels with
                // the same number keep only the later one. Numeric keys sort "3", "7", "12" in
                // that order, not as text.
                sorted.put(Integer.parseInt(channel.getName()), channel);
            }
            rows = sorted.values().toArray(new Channel[0]);
            // Each slot stays null until data for its row arrives, which the model shows as an
            // empty cell.
            values = new int[rows.length][];
            channelIdToRow = new TreeMap<Integer, Integer>();
            int row = 0;
            for (Integer id : sorted.keySet()) {
                channelIdToRow.put(id, row++);
            }
        }
        // Fired after the lock is released. The JTable rereads the row count and the cells through
        // the model, which takes the lock again.
        model.fireTableDataChanged();
    }

    @Override
    public synchronized boolean elementDataEvent(ElementDataEvent e) {
        if (e.eventType == ElementDataEvent.DATA_EV) {
            // The packet's sensor and time cycle indexes lead to the channel. An unknown index at
            // either level drops the event with false.
            TimeCycle timeCycle = Controller.instance().getTimeCycleBySensorIndex(e.sensorId, e.timeCycleId);
            if (timeCycle == null) return false;
            Channel channel = timeCycle.getChannelByIndex(e.elementId);
            if (channel == null) return false;
            Integer row = channelIdToRow.get(Integer.parseInt(channel.getName()));
            if (row == null) {
                // channel is not shown in this table
                return false;
            }
            // Example: lta 1000 and count 940 give Delta 60. The states become 1 or 0, and both
            // thresholds are recomputed from this sample's LTA.
            values[row] = new int[] { e.lta, e.count, Math.abs(e.count - e.lta),
                    e.proxState ? 1 : 0, e.touchState ? 1 : 0,
                    channel.calcTouchThreshold(e.lta), channel.calcProxThreshold(e.lta) };
            return true;
        }
        return false;
    }

    @Override
    public synchronized void elementDataUpdate() {
        // Only schedules a refresh of every row; the values were already stored by the preceding
        // events.
        GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
            public void run() {
                // With no rows the range would be 0 to -1, so nothing is fired.
                if (model.getRowCount() > 0) {
                    model.fireTableRowsUpdated(0, model.getRowCount() - 1);
                }
            }
        }));
    }

    /**
     * Read-only view of rows and values.
     */
    private class ChannelTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            synchronized (ChannelTable.this) {
                return rows.length;
            }
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            synchronized (ChannelTable.this) {
                Channel channel = rows[row];
                switch (column) {
                case 0:
                    return channel.getName();
                case 1:
                    return channel.getElement().getSensor().getName();
                case 2:
                    return channel.getElement().getName();
                default:
                    // Value columns are offset by FIRST_VALUE_COLUMN: column 9, Prox Threshold,
                    // reads index 6.
                    return (values[row] == null) ? null : values[row][column - FIRST_VALUE_COLUMN];
                }
            }
        }
    }
}
