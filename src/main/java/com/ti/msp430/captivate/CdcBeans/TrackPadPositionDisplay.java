/*
 * Shows a trackpad sensor's state: two circles acting as proximity and touch LEDs, a gesture
 * label, and a table with one column per touch holding X, Y and their change since the last
 * report. The display registers with SensorDataQueue and TrackpadDataQueue only while it is in a
 * component hierarchy. Trackpad events decode touch coordinates into the shared data array, which
 * the table model reads directly; they also update the gesture label and log the points. Sensor
 * data events rebuild the LED icons from status bits, and sensorDataUpdate queues a validate and
 * repaint. updateGui rebuilds the table from scratch.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Gui.ColorCircleIcon;
import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Table.table.AttributiveCellRenderer;
import com.ti.msp430.Table.table.AttributiveCellTableModel;
import com.ti.msp430.Table.table.ColoredCell;
import com.ti.msp430.Table.table.GroupableTableHeader;
import com.ti.msp430.Table.table.MultiSpanCellTable;
import com.ti.msp430.captivate.Cdc.HidDataLogger;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;
import com.ti.msp430.captivate.HidEvents.SensorDataEventListener;
import com.ti.msp430.captivate.HidEvents.SensorDataQueue;
import com.ti.msp430.captivate.HidEvents.TrackpadDataEvent;
import com.ti.msp430.captivate.HidEvents.TrackpadDataEventListener;
import com.ti.msp430.captivate.HidEvents.TrackpadDataQueue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;

/**
 * This class displays controls to show TrackPad position.<BR>
 * 
 */
public class TrackPadPositionDisplay extends SensorPositionDisplay implements TrackpadDataEventListener, SensorDataEventListener
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Pixel diameter of both LED circle icons.
     */
    private static final int LED_DIAMETER = 15;
    
    /**
     * Indexed by the *_ROW constants and then by column, where column 0 is the row header and each
     * later column is one touch. The table model reads this array live, so writes become visible
     * on the next repaint.
     */
    private Object data[][];
    private Object column[];
    /**
     * Previous coordinates for each touch, used for the dX and dY rows.
     */
    private int[] last_x;
    private int[] last_y;
    
    // Connection Table Structure
    private static final int HEADER_COL = 0;
    private static final int X_ROW  = 0;
    private static final int Y_ROW  = 1;
    private static final int DX_ROW = 2;
    private static final int DY_ROW = 3;
    /**
     * Sizes the table at LAST_ROW + 1 rows, which is four here.
     */
    private static final int LAST_ROW = DY_ROW;
    
    private JScrollPane tableScrollPane = null;
    private MultiSpanCellTable chTable;
    private AttributiveCellTableModel chTableModel;

    private JLabel touchLed;
    private JLabel proxLed;
    private JPanel ledPanel;
    private JPanel statusPanel;
    private JLabel gestureLabel;
    private transient JPanel tablePanel;

    /**
     * Create a TrackPadPositionDisplay
     * 
     * @param sensor
     */
    public TrackPadPositionDisplay(TrackPadSensor sensor, URL imageUrl)
    {
        super(sensor, imageUrl);

        this.setOpaque(false);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        // Two grid rows: the LED row above the gesture row.
        statusPanel.setLayout(new GridLayout(2,1));
        statusPanel.setMinimumSize(new Dimension(150,45));
        statusPanel.setPreferredSize(new Dimension(150,45));
        this.add(statusPanel);
        
        ledPanel = new JPanel();
        ledPanel.setOpaque(false);
        statusPanel.add(ledPanel);
        touchLed = new JLabel(new ColorCircleIcon(Color.white, LED_DIAMETER));
        proxLed = new JLabel(new ColorCircleIcon(Color.white, LED_DIAMETER));
        // Proximity is added before touch, so it sits on the left.
        ledPanel.add(proxLed);
        ledPanel.add(touchLed);
        
        // Panel holding the gesture label
        JPanel gPanel = new JPanel();
        gPanel.setOpaque(false);
        statusPanel.add(gPanel);
        gestureLabel = new JLabel("No Gesture Detected");
        gPanel.add(gestureLabel);
        
        tablePanel = new JPanel();
        tablePanel.setOpaque(false);
        this.add(tablePanel); 
        
        // setTableData must run first, because initTable sizes the model from data and column.
        this.setTableData();
        this.initTable();

        this.validate();
    }

    public void updateGui()
    {
        this.initSensorConfig();
    }

    /**
     * Rebuilding replaces data and last positions, so shown values return to blanks and deltas
     * restart from 0.
     */
    public void initSensorConfig()
    {
        setTableData();
        initTable();
        this.validate();
        this.repaint();
    }

    public synchronized void setTableData()
    {

        TrackPadSensor trackPad = (TrackPadSensor) this.sensor;
        // The touch count is fixed at 1, giving the columns "Touch" and "0".
        int nTouches = 1;
        last_x = new int[nTouches];
        last_y = new int[nTouches];
        
        column = new Object[nTouches+1];
        column[HEADER_COL] = "Touch";
        for (int i=0; i<nTouches; i++)
        {
            column[i+1] = Integer.toString(i); 
        }

        // Four rows by two columns with one touch.
        data = new Object[LAST_ROW+1][column.length];
        
        data[X_ROW][HEADER_COL]  = "X";
        data[Y_ROW][HEADER_COL]  = "Y";
        data[DX_ROW][HEADER_COL]   = "dX";
        data[DY_ROW][HEADER_COL]   = "dY";
        
        for (int col=1; col< column.length; col++)
        {
            // Cells hold a blank string rather than null, because getColumnClass calls getClass on
            // row 0 and a null there would throw.
            data[X_ROW][col]  = " ";
            data[Y_ROW][col]  = " ";
            data[DX_ROW][col]   = " ";
            data[DY_ROW][col]   = " ";
        }
        return;
    }

    public void initTable()
    {
        // table model
        chTableModel = new AttributiveCellTableModel(data.length, column.length)
        {
            private static final long serialVersionUID = 1L;
            public boolean isCellEditable(int row, int col)
            {
                return false;
            }

            public int getColumnCount()
            {
                // These overrides read the outer arrays instead of the model's own storage, so
                // in-place writes from trackpadDataEvent show up without firing table events.
                return TrackPadPositionDisplay.this.column.length;
            }

            public int getRowCount()
            {
                return TrackPadPositionDisplay.this.data.length;
            }

            public String getColumnName(int col)
            {
                return (String) TrackPadPositionDisplay.this.column[col];
            }

            public Object getValueAt(int row, int col)
            {
                return TrackPadPositionDisplay.this.data[row][col];
            }

            public Class getColumnClass(int col)
            {
                // The column class follows row 0: String at first, Integer after a touch is
                // decoded. The renderer is registered for Object.class, so it covers both.
                return getValueAt(0, col).getClass();
            }
        };

        chTable = new MultiSpanCellTable(chTableModel)
        {
            private static final long serialVersionUID = 1L;
            protected JTableHeader createDefaultTableHeader()
            {
                return new GroupableTableHeader(columnModel);
            }
        };

        chTable.getColumnModel();

        AttributiveCellRenderer renderer = new AttributiveCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        chTable.setDefaultRenderer(Object.class, renderer);

        chTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        chTable.setBackground(Color.white);

        // The old scroll pane is removed first so repeated rebuilds do not stack several tables in
        // the panel.
        if (tableScrollPane != null)
            tablePanel.remove(tableScrollPane);

        tableScrollPane = new JScrollPane(chTable);
        tableScrollPane.setOpaque(false);
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);
        // 50 pixels per column and 19 per row, plus one row for the header: 2 columns and 4 rows
        // give 100 by 95.
        Dimension tableSize = new Dimension(50 * column.length, 19 * (data.length+1));
        tableScrollPane.setPreferredSize(tableSize);

    }

    /**
     * Casts the model's cell attribute to ColoredCell, so this only works when the model uses that
     * attribute type.
     */
    private void setCellsBackground(AttributiveCellTableModel model, int[] rows, int[] cols, Color color)
    {
        ((ColoredCell) model.getCellAttribute()).setBackground(color, rows, cols);
    }

    @Override
    public synchronized boolean trackpadDataEvent(TrackpadDataEvent e)
    {
        if (e.eventType == TrackpadDataEvent.START_EV)
        {
        }

        if (e.eventType == TrackpadDataEvent.DATA_EV)
       {
            // Events for other sensors are ignored and reported as not handled.
            if (e.id != sensor.getId())
                return false;

            TrackPadSensor tp = (TrackPadSensor) this.sensor;
            int[] touch_data = e.dataBuf;
            
            // Collect the touch points for logging
            ArrayList<Point> dataList = new ArrayList<Point>();
            
            // Touch records start at index 2, each four entries long: x low, x high, y low, y
            // high. Entries 0x34 and 0x12 give x = 0x1234.
            int buf_offset = 0x2;
            boolean noTouch = true;
            for (int i=0; i<1; i++)
            {
                int y, x;

                x = touch_data[buf_offset] + (touch_data[buf_offset + 1] << 8);
                y = touch_data[buf_offset + 2] + (touch_data[buf_offset + 3] << 8);
                // Log the result
                dataList.add(new Point(x,y));

                // And print the result
                if (x != 0xFFFF)
                {
                    // This branch runs only when x is not 0xFFFF, which the code treats as no
                    // touch. The deltas subtract the previous report: x 120 after 100 gives dX 20.
                    noTouch = false;
                    data[X_ROW][i+1]  = new Integer(x);
                    data[Y_ROW][i+1]  = new Integer(y);
                    data[DX_ROW][i+1] = new Integer(x - last_x[i]);
                    data[DY_ROW][i+1] = new Integer(y - last_y[i]);
                    last_x[i] = x;
                    last_y[i] = y;
                }
                else
                {
                    // With no touch, the previous position resets to 0, so the next touch reports
                    // dX equal to its x. The table keeps showing the last values.
                    last_x[i] = 0;
                    last_y[i] = 0;
                }
                buf_offset += 4;
            }
            // The last gesture stays visible when there is no touch and no gesture is reported.
            if (noTouch && e.getGestureString().equals("No Gesture Detected"))
             {
                 // Keep last gesture string
             }
             else
             {
                 gestureLabel.setText(e.getGestureString());
             }

            // Log the results
            HidDataLogger.logData(tp, e.getGesture(), dataList);
            
            // Return 'true' if the display is updated.  
            return true;
        }
        // START_EV and any other non-data event return false.
        return false;
    }

    public void addNotify()
    {
        super.addNotify();
        // Listeners exist only while the display is shown; removeNotify removes them, so a
        // detached display gets no events.
        SensorDataQueue.addListener(this);
        TrackpadDataQueue.addListener(this);
    }

    public void removeNotify()
    {
        super.removeNotify();
        SensorDataQueue.removeListener(this);
        TrackpadDataQueue.removeListener(this);
    }


    /**
     * There is nothing to do on a data update.
     */
    @Override
    public synchronized void trackpadDataUpdate()
    {
    }


    @Override
    public void sensorPositionEvent(SensorPositionEvent e)
    {
        // Not used by this display
    }


    @Override
    public boolean sensorDataEvent(SensorDataEvent e)
    {
        if (e.eventType == SensorDataEvent.START_EV)
        {
        }

        if (e.eventType == SensorDataEvent.DATA_EV)
       {
            if (e.id != sensor.getId())
                return false;

            // Index 3 holds status bits: 0x04 means proximity and 0x01 means touch.
            int detect = e.dataBuf[3];
            
            Color proxColor = Color.white; // Default color to no-prox color
            if ((detect & 0x04) != 0)
                proxColor = ColorMap.goldenrod;
            Color touchColor = Color.white; // Default color to no-touch color
            if ((detect & 0x01) == 1)
                touchColor = Color.GREEN;
            
            // Update LEDs
            ledPanel.removeAll();
            // New labels replace the old ones instead of changing their icons. The panel therefore
            // needs the validate and repaint that sensorDataUpdate queues.
            touchLed = new JLabel(new ColorCircleIcon(touchColor, LED_DIAMETER));
            proxLed = new JLabel(new ColorCircleIcon(proxColor, LED_DIAMETER));
            ledPanel.add(proxLed);
            ledPanel.add(touchLed);

            // Return 'true' if the display is updated.  
            return true;
        }
        return false;
    }


    @Override
    public void sensorDataUpdate()
    {
        // Update the TrackPad GUI attributes
        GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable()
        {
            // The validate and repaint are queued through GuiUpdateQueue rather than called
            // directly from the data event.
            public synchronized void run()
            {
                TrackPadPositionDisplay.this.validate();
                TrackPadPositionDisplay.this.repaint();
            }
        }));
    }

}
