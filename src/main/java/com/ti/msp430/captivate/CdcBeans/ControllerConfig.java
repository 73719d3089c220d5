/*
 * A Swing panel that shows how one controller's capacitive ports connect to sensor electrodes and
 * lets the user edit those connections. setTableData finds the first displayed Controller bean and
 * every supported Sensor bean, then fills one shared data array: per port, a name, a use mode, a
 * parallel group, one cell per sensor and one cell per time cycle. Two table models read that
 * array: the fixed table shows the columns before FIRST_CYCLE_COL, and the cycle table shows the
 * rest with its indexes shifted. Edits in the fixed table go straight to the controller, after
 * which cell spans and colors are recomputed. initDisplay rebuilds every table from the controller
 * while keeping scroll positions, and the error list drives the status button and whether source
 * export is enabled.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.Connection;
import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Table.table.AttributiveCellRenderer;
import com.ti.msp430.Table.table.AttributiveCellTableModel;
import com.ti.msp430.Table.table.CellSpan;
import com.ti.msp430.Table.table.ColoredCell;
import com.ti.msp430.Table.table.ColumnGroup;
import com.ti.msp430.Table.table.GroupableTableHeader;
import com.ti.msp430.Table.table.GroupableTableHeaderUI;
import com.ti.msp430.Table.table.MultiSpanCellTable;
import com.ti.msp430.captivate.DataView.CaptivateException;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Port;
import com.ti.msp430.captivate.DataView.SensBlock;
import com.ti.msp430.captivate.DataView.TimeCycle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Laid out as a button row on top, the unconnected-electrode table on the west and a split pane
 * holding the fixed and cycle tables in the centre; the panel is the action listener for its own
 * four buttons.
 */
public class ControllerConfig extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * setValueAt compares the text chosen in a cell against these labels to pick its branch, so
	 * changing one changes both what is shown and which edit runs.
	 */
	private static final String DISCONNECT = "Disconnect";
	private static final String UNRESTRICTED = "Unrestricted";
	/**
	 * Besides being a use mode label, this text is written into the first sensor cell of a
	 * reserved port, which is the marker mergeReservedCells looks for.
	 */
	private static final String RESERVE = "Reserved";
	private static final String RX_ONLY = "RX only";
	private static final String TX_ONLY = "TX only";
	private static final String SELF_ONLY = "SELF only";
	private static final String MUTUAL_ONLY = "MUTUAL only";
	private static final int UNCONNECTED_SENSOR_COL = 0;
	private static final int UNCONNECTED_ELECTRODE_COL = 1;
	/**
	 * Column layout of the shared data array: port, use mode and parallel group first, then one
	 * column per sensor from FIRST_SENSOR_COL, then the time cycle columns.
	 */
	private static final int PORT_COL = 0;
	private static final int USEMODE_COL = 1;
	private static final int SENSBLOCK_COL = 2;
	private static final int FIRST_SENSOR_COL = 3;
	/**
	 * Not final, because setTableData sets it to FIRST_SENSOR_COL plus the sensor count; with two
	 * sensors the cycle columns start at index 5.
	 */
	private int FIRST_CYCLE_COL = 4;

	private JPanel buttonPanel;
	private JButton statusLed;
	private JButton exportSourceProject;
	private JButton clearConfig;
	private JButton autoAssign;
	private boolean errorState = true;
	/**
	 * Replaced with an empty list by each setTableData, then filled by the lookup, cycle
	 * calculation and validation steps; the status button joins it with newlines.
	 */
	private ArrayList<String> errorList;
	
	private JSplitPane splitPane = null;
	private JPanel tablePanel = null;
	private JScrollPane tableScrollPane = null;
	private JScrollPane cycleScrollPane = null;
	private JScrollPane unconnectedScrollPane = null;
	private MultiSpanCellTable fixedTable;
	private MultiSpanCellTable cycleTable;
	private MultiSpanCellTable unconnectedTable;
	private AttributiveCellTableModel fixedTableModel;
	private AttributiveCellTableModel cycleTableModel;
	private AttributiveCellTableModel unconnectedTableModel;
	/**
	 * One row per controller port whose use mode is not NOT_CAPTIVATE_PORT, in the controller's
	 * port order; both table models read it and the fixed model's setValueAt writes it.
	 */
	private Object[][] data;
	private Object[] column;
	private Object[][] unconnected_data;
	private Object[] unconnected_column;
	private TreeMap<String, Sensor> connectedElectrodes;
	/**
	 * Keys have the form "sensor:electrode" and are split on ':' wherever they are read; they feed
	 * the unconnected table, the electrode editor's choices and the unconnected-electrode error
	 * messages.
	 */
	private TreeMap<String, Sensor> unconnectedElectrodes;
	private Controller controller;
	/**
	 * A TreeMap keyed by name, so sensor columns, column headers and sensor ids all follow the
	 * same sorted-name order.
	 */
	private TreeMap<String, Sensor> sensors;
	/**
	 * The editor for the use mode column; after each use mode edit it is reset to its first, blank
	 * entry.
	 */
	private JComboBox controllerPortEditComboBox;
	private boolean isReadOnly = false;
	/**
	 * A port's color is picked by the position of its sense block in controller.getSensBlocks(),
	 * so the first block uses the first entry, the second block the second, and so on.
	 */
	private Color[] sensBlockColors = {ColorMap.lightcyan,
									   ColorMap.lightgreen,
									   ColorMap.powderblue,
									   ColorMap.wheat,
									   ColorMap.lightgray,
									   ColorMap.lightpink};  


/**
 * Edits the parallel group column; each time editing starts it builds a new combo listing the
 * names of all the controller's sense blocks, in the controller's order, and hands the work to a
 * DefaultCellEditor.
 */
public class sensBlockCellEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = 1L;
    private TableCellEditor editor;
    private JComboBox editComboBox;

    /**
     * Returns the delegate's value from the most recent edit, or null if no edit has started yet.
     */
    public Object getCellEditorValue() {
      if (editor != null) {
        return editor.getCellEditorValue();
      } else {
        return null;
      }
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column) {
      if (controller == null) return null;
      String portName = data[row][PORT_COL].toString();
      controller.getPort(portName).getSensBlock();
      ArrayList<SensBlock> editSensBlocks = new ArrayList<SensBlock>(controller.getSensBlocks());
      String[] strEditSensBlocks = new String[editSensBlocks.size()];
      for (int c = 0; c < strEditSensBlocks.length; c++) {
          strEditSensBlocks[c] = editSensBlocks.get(c).getName();
      }
      
      // stopCellEditing here refers to the enclosing editor, so as soon as the list contents
      // change, the table reads getCellEditorValue and calls setValueAt with the choice.
      editComboBox = new JComboBox(strEditSensBlocks) {
        private static final long serialVersionUID = 1L;

        /**
         * Selection from the dropdown combo box will not fire
         * a table change event if the selection is the same
         * as the cell value.  To work around this, we will
         * always clear the selectedItemReminder in
         * contentsChanged()
         */
        public void contentsChanged(ListDataEvent e) {
        	selectedItemReminder = null;
          super.contentsChanged(e);
  		  stopCellEditing();
        }
      };
      // The delegate then selects the cell's current value, so index 0 stays selected only when
      // that value is not in the list.
      editComboBox.setSelectedIndex(0);
      editor = new DefaultCellEditor(editComboBox);
      return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }   
}


/**
 * Edits one sensor column; the choices are the cell's current electrode, then Disconnect, then
 * each unconnected electrode of this column's sensor that the controller accepts on this row's
 * port.
 */
public class sensorElectrodeCellEditor extends AbstractCellEditor implements TableCellEditor {
      private static final long serialVersionUID = 1L;
      private TableCellEditor editor;
      private JComboBox editComboBox;

      public Object getCellEditorValue() {
          if (editor != null) {
              return editor.getCellEditorValue();
          } else {
              return null;
          }
      }

      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
          if (controller == null) {
              return null;
          }
          String portName = data[row][PORT_COL].toString();
          Port port = controller.getPort(portName);
          ArrayList<String> editElectrodes = new ArrayList<String>();
          String dataValue = "";

          // Add current electrode name to top of combobox list if there is
          // one. This prevents the table cell value from getting cleared
          // when a subsequent click in the cell occurs.  Also add
          // disconnect as an option.
          if (value != null) {
              dataValue = value.toString();
              editElectrodes.add(dataValue);
              // Disconnect is offered only when the cell holds an electrode: a cell holding "E1"
              // gives ["E1", "Disconnect", ...], while an empty or Reserved cell gives only ["",
              // ...] or ["Reserved"].
              if (!dataValue.equals("") && !dataValue.equals(RESERVE)) {
                  editElectrodes.add(DISCONNECT);
              }
          }

          // For a reserved port no candidates are added, so the list holds at most the current
          // cell value.
          if (port.getUseMode() != Port.UseMode.RESERVED) {
              // The header of the edited column is the sensor name, because setTableData writes
              // sensor names into column starting at FIRST_SENSOR_COL.
              String sensorName = ControllerConfig.this.column[column].toString();
              Sensor sensor = null;
              if (!sensorName.equals("")) {
                  sensor = sensors.get(sensorName);
              }
              Iterator it = unconnectedElectrodes.keySet().iterator();
              while (it.hasNext()) {
                  String s = (String) it.next();
                  String[] sensor_electrode_pair = s.split(":");
                  if (sensorName.equals(sensor_electrode_pair[0])) {
                      String electrode = sensor_electrode_pair[1];
                      // Skipping the current electrode keeps it from appearing twice, since it
                      // already heads the list.
                      if (!electrode.equals(dataValue)) {
                          try {
                              // An electrode the controller rejects, whether by returning false or
                              // by throwing CaptivateException, is simply left out of the choices.
                              if (controller.isManualConnectionLegal(portName, sensor, electrode)) {
                                  editElectrodes.add(electrode);
                              }
                          } catch (CaptivateException e) {
                              // do nothing                            
                          }
                      }
                  }
              }
          }

          editComboBox = new JComboBox(editElectrodes.toArray()) {
              private static final long serialVersionUID = 1L;

              /**
               * Selection from the dropdown combo box will not fire a table
               * change event if the selection is the same as the cell
               * value. To work around this, we will always clear the
               * selectedItemReminder in contentsChanged()
               */
              public void contentsChanged(ListDataEvent e) {
                  selectedItemReminder = null;
                  super.contentsChanged(e);
                  stopCellEditing();
              }
          };
          editComboBox.setSelectedIndex(0);
          editor = new DefaultCellEditor(editComboBox);
          return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
      }
  }

/**
 * The buttons must exist before initTable runs, because setTableData calls setErrorState, which
 * writes to statusLed and exportSourceProject.
 */
public ControllerConfig() {
	errorState = false;
	errorList = new ArrayList<String>();
	
	setLayout(new BorderLayout());

	buttonPanel = new JPanel();
	buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS) );
	add(buttonPanel, BorderLayout.NORTH);

	// Init each object within this class
	exportSourceProject = new JButton("Generate Source code");
	exportSourceProject.setToolTipText("Generate source code for the current configuration");
	exportSourceProject.addActionListener(this);
	clearConfig = new JButton("Clear");
	clearConfig.setToolTipText("Clear all the existing controller port assignments");
	clearConfig.addActionListener(this);
	autoAssign = new JButton("Auto-Assign");
	autoAssign.setToolTipText("Automatically make the controller port assignments");
	autoAssign.addActionListener(this);
	statusLed = new JButton();
	statusLed.setToolTipText("Click to display error list");
	statusLed.addActionListener(this);

	// Place the objects in the panel	
	buttonPanel.add(Box.createHorizontalGlue());
	buttonPanel.add(exportSourceProject);
	buttonPanel.add(clearConfig);
	buttonPanel.add(autoAssign);
	buttonPanel.add(statusLed);

	tablePanel = new JPanel();
	tablePanel.setLayout(new BorderLayout());
	add(tablePanel, BorderLayout.CENTER);
	
	// Create the controller and time cycle tables
	initTable();

	// Init and place the unconnected electrodes table
	initUnconnectedTable();
}

public void removeNotify() {
	super.removeNotify();

}

/**
 * A locked configuration on the current controller forces read-only mode whatever the argument is;
 * the display is then rebuilt so that editability and the skipped cycle calculation take effect.
 */
public void setReadOnly(boolean isReadOnly) {
	if (controller != null && controller.isConfigLocked()) {
		isReadOnly = true;
	}
	this.isReadOnly = isReadOnly;
	clearConfig.setEnabled(!this.isReadOnly);
	autoAssign.setEnabled(!this.isReadOnly);
	initDisplay();
}

public boolean isReadOnly() {
	return isReadOnly;
}

/**
 * Reads the port from the row, the sensor from the column header and the electrode from the cell,
 * resets that cell's background to white, and deletes the connection; the cell's text is left for
 * the caller to clear.
 */
private void eraseSensorConnections(int row, int col) {
	String portName = data[row][PORT_COL].toString();
	String sensorName = column[col].toString();
	Sensor sensor = null;
	// An empty header gives a null sensor, and then only the background is reset.
	if (!sensorName.equals("")) {
		sensor = sensors.get(sensorName);
	}
	String electrode = data[row][col].toString();
	((ColoredCell)((AttributiveCellTableModel)fixedTable.getModel()).getCellAttribute()).setBackground(ColorMap.white, row, col);
	if (sensor != null) {
	    controller.deleteConnection(portName, sensor, electrode);    	
	}
}

/**
 * Runs the single-cell erase on every sensor column of the row, from FIRST_SENSOR_COL to
 * FIRST_CYCLE_COL - 1.
 */
private void eraseSensorConnections(int row) {
	data[row][PORT_COL].toString();
	for (int c=0; c < sensors.size(); c++) {
		eraseSensorConnections(row, c + FIRST_SENSOR_COL);
	}
}

/**
 * Builds the editable table model over data, limited to the port, use mode, group and sensor
 * columns, and attaches a combo editor with a centred renderer to each editable column.
 */
private void initFixedTable() {
	fixedTableModel = new AttributiveCellTableModel(data.length, column.length) {
		private static final long serialVersionUID = 1L;
			
		// Read-only mode locks every cell; otherwise every column except the port name can be
		// edited.
		public boolean isCellEditable(int row, int col) {
			if (isReadOnly()) {
				return false;
			} else if (col == USEMODE_COL) {
				return true;
			} else if (col == SENSBLOCK_COL) {
				return true;
			} else if (col > SENSBLOCK_COL) {
				return true;
			} else {
				return false;
			}
		}
	
		// The column class comes from the value in row 0, so the renderer for each column is
		// chosen by what the first row holds.
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}
		
		// Capping the count at FIRST_CYCLE_COL hides the time cycle cells of the shared array from
		// this table.
		public int getColumnCount() {
			return FIRST_CYCLE_COL;
		}

		public int getRowCount() {
			return data.length;
		}
		
		public String getColumnName(int col) {
			return (String)column[col];
		}
		
		// Applies the edit to the controller by column kind, then re-merges the reserved rows,
		// recolors every row and repaints this row's sensor cells.
		public void setValueAt(Object value, int row, int col) {
			String portName = data[row][PORT_COL].toString();
			String valueStr = value.toString();
			if (col == SENSBLOCK_COL) {
				Port originalPort = controller.getPort(portName);
				SensBlock originalSensBlock = originalPort.getSensBlock();
				String originalCapBlkName = originalPort.getCapBlock();
				SensBlock newSensBlock = controller.getSensBlock(valueStr);
				// Sense blocks are compared by reference, so choosing the port's current block
				// changes nothing.
				if (originalSensBlock != newSensBlock) {
					// Port pair coordination is required
					Port swapWithPort = null;
					// Example: port P1 with cap block C0 moves from group A to group B; the first
					// port of B whose cap block is also C0 goes to A and P1 goes to B. If B has no
					// such port, nothing changes.
					for (Port port : newSensBlock.getPorts()) {
						if (port.getCapBlock().equals(originalCapBlkName)) {
							// When a sensBlock is changed, the port of the
							// sensor is traded with a port from the new
							// sensBlock.  The new capBlock must be the same
							// when trading ports.
							swapWithPort = port;
							break;
						}
					}
					if (swapWithPort != null) {
						// Each port is removed from its old block before being added to the other
						// one, so neither block ever holds both ports.
						originalSensBlock.removePort(originalPort);
						newSensBlock.removePort(swapWithPort);
						originalSensBlock.addPort(swapWithPort);
						newSensBlock.addPort(originalPort);
						
						// Erase sensor connections for both ports
						eraseSensorConnections(row);
						// The swapped port's row is found by matching its name in the port column,
						// and that row's connections are deleted too.
						for (int row2 = 0; row2 < data.length; row2++) {
							if (data[row2][PORT_COL].equals(swapWithPort.getName())) {
								eraseSensorConnections(row2);
							}
						}
					}
				}
			} else if (col == USEMODE_COL) {
				Port port = controller.getPort(portName);
				// Every sensor connection on the port is deleted before the new mode is applied,
				// and the first sensor cell is blanked because it may still read Reserved.
				eraseSensorConnections(row);
				controllerPortEditComboBox.setSelectedIndex(0);
				data[row][FIRST_SENSOR_COL] = "";
				if (valueStr.equals(UNRESTRICTED)) {
					port.setUseMode(Port.UseMode.AVAIL);
					
					// Split all the Reserved cells back into individual cells
					splitCells(fixedTableModel, row, FIRST_SENSOR_COL);
				} else if (valueStr.equals(RESERVE)) {
					port.setUseMode(Port.UseMode.RESERVED);
					data[row][FIRST_SENSOR_COL] = RESERVE;
				} else if (valueStr.equals(TX_ONLY)) {
					port.setUseMode(Port.UseMode.TX_ONLY);
				} else if (valueStr.equals(RX_ONLY)) {
					port.setUseMode(Port.UseMode.RX_ONLY);
				} else if (valueStr.equals(SELF_ONLY)) {
					port.setUseMode(Port.UseMode.SELF_ONLY);
				} else if (valueStr.equals(MUTUAL_ONLY)) {
					port.setUseMode(Port.UseMode.MUTUAL_ONLY);
				} else if (valueStr.equals(DISCONNECT)) {
					// Do nothing - eraseSensorConnections will do this
				}
						
				// Reload use mode string
				data[row][USEMODE_COL] = (port.getUseMode() == Port.UseMode.AVAIL) ? UNRESTRICTED : port.getUseModeStr();
			} else if (col >= SENSBLOCK_COL+1 && col < FIRST_CYCLE_COL) {
				if (valueStr.equals(DISCONNECT)) {
					eraseSensorConnections(row, col);
					data[row][col] = "";
				} else if (!value.toString().equals("") && !value.toString().equals(data[row][col].toString())) {
					// Automatically split any merged cells when a connection
					// is made
					splitCells(fixedTableModel, row, FIRST_SENSOR_COL);

					// Erase any prior connections before connecting
					eraseSensorConnections(row, col);

					// Make the connection
					String sensorName = column[col].toString();
					controller.addConnection(portName, sensors.get(sensorName), valueStr);
				}
			}

			// Re-merge cells
			mergeReservedCells();
			setSensorCellBackgrounds();
			
			// Refresh the sensor cells of this row
			for (int c = 0; c < sensors.size(); c++) {
				fireTableCellUpdated(row, FIRST_SENSOR_COL + c);
			}
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}
	};
	fixedTable = new MultiSpanCellTable(fixedTableModel) {
		private static final long serialVersionUID = 1L;

		protected JTableHeader createDefaultTableHeader() {
			return new GroupableTableHeader(columnModel);
		}
	};
	AttributiveCellRenderer renderer1 = new AttributiveCellRenderer();
	renderer1.setNoFocusBorder(new LineBorder(Color.LIGHT_GRAY,1));
	renderer1.setHorizontalAlignment(SwingConstants.CENTER);
	fixedTable.setDefaultRenderer(Object.class, renderer1);
	// Columns keep their own widths, so a wide set of sensor columns scrolls sideways instead of
	// being squeezed.
	fixedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	fixedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	fixedTable.setBackground(ColorMap.white);

	TableColumn useModeColumn = fixedTable.getColumnModel().getColumn(USEMODE_COL);
	
	// The blank first entry is what the combo is reset to after each use mode edit.
	String[] editUseModes = {"", DISCONNECT, UNRESTRICTED, RESERVE, RX_ONLY, TX_ONLY, SELF_ONLY, MUTUAL_ONLY};
	// Unlike the other editors, this combo does not stop editing itself; committing is left to
	// DefaultCellEditor's own handling of the combo's action.
	controllerPortEditComboBox = new JComboBox(editUseModes) {
      private static final long serialVersionUID = 1L;
      public void contentsChanged(ListDataEvent e) {
          selectedItemReminder = null;
          super.contentsChanged(e);
      }
    };
	
	useModeColumn.setCellEditor(new DefaultCellEditor(controllerPortEditComboBox));
	AttributiveCellRenderer renderer2 = new AttributiveCellRenderer();
	renderer2.setHorizontalAlignment(SwingConstants.CENTER);
	renderer2.setToolTipText("Select port to disconnect or change usage mode");
	useModeColumn.setCellRenderer(renderer2);
	
	TableColumn sensorBlockColumn = fixedTable.getColumnModel().getColumn(SENSBLOCK_COL);
	// Each sensor column below gets its own editor instance.
	sensorBlockColumn.setCellEditor(new sensBlockCellEditor());
	AttributiveCellRenderer renderer3 = new AttributiveCellRenderer();
	renderer3.setHorizontalAlignment(SwingConstants.CENTER);
	renderer3.setToolTipText("Change parallel scan block assignments");
	sensorBlockColumn.setCellRenderer(renderer3);

	for (int c=FIRST_SENSOR_COL; c<FIRST_CYCLE_COL; c++) {
		TableColumn sensorColumn = fixedTable.getColumnModel().getColumn(c);
		sensorColumn.setCellEditor(new sensorElectrodeCellEditor());
		AttributiveCellRenderer renderer4 = new AttributiveCellRenderer();
		renderer4.setHorizontalAlignment(SwingConstants.CENTER);
		renderer4.setToolTipText("Select the electrode to connect to the controller port");
		sensorColumn.setCellRenderer(renderer4);
	}
}

/**
 * Builds a read-only view of the time cycle columns: cycle column 0 maps to data column
 * FIRST_CYCLE_COL, so with two sensors, cycle column 1 reads data column 6.
 */
private void initCycleTable() {
	cycleTableModel = new AttributiveCellTableModel(data.length, column.length) {
		private static final long serialVersionUID = 1L;
			
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	
		// Always at least one, because setTableData reserves one cycle column even when the
		// controller has no time cycles.
		public int getColumnCount() {
			return column.length - FIRST_CYCLE_COL;
		}

		public int getRowCount() {
			return data.length;
		}
		
		public String getColumnName(int col) {
			return (String)column[col + FIRST_CYCLE_COL];
		}
		
		public Object getValueAt(int row, int col) {
			return data[row][col + FIRST_CYCLE_COL];
		}
	};
	cycleTable = new MultiSpanCellTable(cycleTableModel) {
		private static final long serialVersionUID = 1L;

		protected JTableHeader createDefaultTableHeader() {
			return new GroupableTableHeader(columnModel);
		}
	};
	AttributiveCellRenderer renderer1 = new AttributiveCellRenderer();
	renderer1.setNoFocusBorder(new LineBorder(Color.LIGHT_GRAY,1));
	renderer1.setHorizontalAlignment(SwingConstants.CENTER);
	cycleTable.setDefaultRenderer(Object.class, renderer1);
	cycleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	cycleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	cycleTable.setBackground(ColorMap.white);

}

/**
 * Build the table for the controller
 */
public void initTable() {
	// Initialize table data
	setTableData();
	
	// Without a controller, setTableData has left data null, so no table is built, and initDisplay
	// restores no scroll positions while no earlier call has built the scroll panes.
	if (controller == null) {
		return;
	}
	
	// Build the table
	initFixedTable();
	// Both tables must exist before groupColumns, which reads both column models, and before the
	// merge and color steps, which write into both models' cell attributes.
	initCycleTable();
	
	// Re-create column groups
	groupColumns();
	
	// Merge time cycle tx port cells
	mergeTimeCycleTxPortCells();

	// Merge Reserved cells
	mergeReservedCells();

	// Set fixed table cell background colors
	setSensorCellBackgrounds();

	// Unhook the old split pane
	if (splitPane != null) {
		// Removing the old pane keeps the panel holding only the newest split pane after repeated
		// rebuilds.
		tablePanel.remove(splitPane);
	}

	// Create a scroll pane for each table
	tableScrollPane = new JScrollPane(fixedTable,
	        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	cycleScrollPane = new JScrollPane(cycleTable,
	        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	// Create a split pane with the two scroll panes in it.
	splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tableScrollPane, cycleScrollPane);
	// Three quarters of any extra width goes to the fixed table side.
	splitPane.setResizeWeight(0.75);

	tablePanel.add(splitPane, BorderLayout.CENTER);
}

/**
 * Rebuilds the unconnected table from unconnectedElectrodes as left by the last setTableData, so
 * it has to run after initTable.
 */
public void initUnconnectedTable() {
	// Build the unconnected electrodes data table
	setUnconnectedTableData();
	
	unconnectedTableModel = new AttributiveCellTableModel(unconnected_data.length, unconnected_column.length) {
        private static final long serialVersionUID = 1L;
    		
        public boolean isCellEditable(int row, int col) {
            return false;
        }
        public int getColumnCount() {
            return unconnected_column.length;
        }
        
        public int getRowCount() {
            return unconnected_data.length;
        }
        
        public String getColumnName(int col) {
            return (String)unconnected_column[col];
        }
        
        public Object getValueAt(int row, int col) {
            return unconnected_data[row][col];
        }
    };
    unconnectedTable = new MultiSpanCellTable(unconnectedTableModel) {
        private static final long serialVersionUID = 1L;
        protected JTableHeader createDefaultTableHeader() {
            return new GroupableTableHeader(columnModel);
        }
    };
	TableColumnModel tcm = unconnectedTable.getColumnModel();
	ColumnGroup g_unconnected = new ColumnGroup("Unconnected");
	g_unconnected.add(tcm.getColumn(UNCONNECTED_SENSOR_COL));
	g_unconnected.add(tcm.getColumn(UNCONNECTED_ELECTRODE_COL));
	GroupableTableHeader unconnectedtableHeader = (GroupableTableHeader)unconnectedTable.getTableHeader();
	unconnectedtableHeader.addColumnGroup(g_unconnected);
	// The groupable UI is needed for the "Unconnected" group to be drawn above the two column
	// headers.
	unconnectedtableHeader.setUI(new GroupableTableHeaderUI());
	AttributiveCellRenderer renderer = new AttributiveCellRenderer();
	renderer.setNoFocusBorder(new LineBorder(Color.LIGHT_GRAY,1));
	renderer.setHorizontalAlignment(SwingConstants.CENTER);
	unconnectedTable.setDefaultRenderer(Object.class, renderer);
	unconnectedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	unconnectedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	unconnectedTable.setBackground(ColorMap.white);

	if (unconnectedScrollPane != null) {
		tablePanel.remove(unconnectedScrollPane);
	}

	// Create a scroll pane
	unconnectedScrollPane = new JScrollPane(unconnectedTable);
	tablePanel.add(unconnectedScrollPane, BorderLayout.WEST);

	// Resize the unconnected table to be reasonable
	Dimension paneSize = unconnectedScrollPane.getPreferredSize();
	// Only the width is fixed, at 180 pixels; the height keeps the preferred value.
	paneSize.width = 180;
	unconnectedScrollPane.setPreferredSize(paneSize);
}

private void splitCells(AttributiveCellTableModel tableModel, int row, int col) {
	CellSpan cellAtt = (CellSpan)tableModel.getCellAttribute();
	cellAtt.split(row,col);
}

private void mergeCells(AttributiveCellTableModel tableModel, int[] rows, int[] cols) {
	CellSpan cellAtt = (CellSpan)tableModel.getCellAttribute();
	cellAtt.combine(rows,cols);
}

private void setCellsBackground(AttributiveCellTableModel tableModel, int[] rows, int[] cols, Color color) {
	ColoredCell cellAtt = (ColoredCell)tableModel.getCellAttribute();
	cellAtt.setBackground(color, rows, cols);
}

/**
 * Unboxes a row list, so [2, 3, 4] becomes int[] {2, 3, 4} in the same order.
 */
private int[] buildIntArray(List<Integer> rows) {
	int[] intArray = new int[rows.size()];
	
	int i = 0;
	for (Integer row : rows) {
		intArray[i++] = row;
	}
	
	return intArray;
}

/**
 * Each row whose first sensor cell reads Reserved gets one span across all sensor columns; with
 * three sensors, that span covers columns {3, 4, 5}.
 */
private void mergeReservedCells() {
	int[] cols = new int[sensors.size()];
	for (int c=0; c<sensors.size(); c++) {
		cols[c] = FIRST_SENSOR_COL + c;
	}
	
	for (int row=0; row<data.length; row++) {
		if (data[row].length > FIRST_SENSOR_COL &&
			data[row][FIRST_SENSOR_COL] != null &&
			data[row][FIRST_SENSOR_COL].toString().equals(RESERVE)) {
			mergeCells(fixedTableModel, new int[] {row}, cols);
		}
	}
}

/**
 * Set the fixed table background colors for the parallel group and
 * sensor columns
 */
private void setSensorCellBackgrounds() {
	// The fixed table columns 0, 1 and 2 represent the port, port use
	// mode and parallel sense block assigned to the port.  The parallel
	// group column and all sensor columns are colored.
	int[] cols = new int[sensors.size() + 1];
	cols[0] = SENSBLOCK_COL;
	for (int c=0; c<sensors.size(); c++) {
		cols[c+1] = FIRST_SENSOR_COL + c;
	}
	
	// Color some of the sensor cells to make it easier for the
	// developer to identify the sensor cells that can be connected
	// to each controller port.
	ArrayList<SensBlock> sensBlocks = new ArrayList<SensBlock>(controller.getSensBlocks());
	for (int row=0; row<data.length; row++) {
		Port port = controller.getPort(data[row][PORT_COL].toString());
		// Colors come from the controller's current sense block of each port, not from the group
		// name in data, so a swap is reflected here at once.
		Color sensBlockColor = sensBlockColors[sensBlocks.indexOf(port.getSensBlock())];
		setCellsBackground(fixedTableModel, new int[] {row}, cols, sensBlockColor);
	}
}

/**
 * Merges each run of consecutive rows with the same parallel group name into one vertical cell and
 * paints it navajowhite; names A, A, B give one merge over rows {0, 1} and one over row {2}.
 */
private void mergeSensBlockCells() {
	ArrayList<Integer> rows = new ArrayList<Integer>();
	String sensBlock = "";

	for (int row = 0; row < data.length; row++) {
		if (!sensBlock.equals((String) data[row][SENSBLOCK_COL])) {
			if (rows.size() > 0) {
				mergeCells(fixedTableModel, buildIntArray(rows), new int[] { SENSBLOCK_COL });
				setCellsBackground(fixedTableModel, buildIntArray(rows), new int[] { SENSBLOCK_COL }, ColorMap.navajowhite);
				rows.clear();
			}
			rows.add(row);
			sensBlock = (String) data[row][SENSBLOCK_COL];
		} else {
			rows.add(row);
		}
	}

	// Re-merge the last row of cells	
	if (rows.size()>0) {
		mergeCells(fixedTableModel, buildIntArray(rows), new int[] { SENSBLOCK_COL });
		setCellsBackground(fixedTableModel, buildIntArray(rows), new int[] { SENSBLOCK_COL }, ColorMap.navajowhite);
		rows.clear();
	}
}

/**
 * Set the background color for all of the time cycle columns based on
 * which sensBlock the controller port is a member of.
 */
private void mergeTimeCycleTxPortCells() {
	int col = FIRST_CYCLE_COL;

	ArrayList<SensBlock> sensBlocks = new ArrayList<SensBlock>(controller.getSensBlocks());
	for (int row = 0; row < data.length; row++) {
		Port port = controller.getPort(data[row][PORT_COL].toString());
		Color sensBlockColor = sensBlockColors[sensBlocks.indexOf(port.getSensBlock())];
		for (int c=col; c<column.length; c++) {
			// Converts the data column to the cycle model's column, which starts at 0.
			int cycleTableCol = c - FIRST_CYCLE_COL;
			if (data[row][c] == null) {
				continue;
			}
			if (!data[row][c].toString().equals("")) {
				setCellsBackground(cycleTableModel, new int[] { row }, new int[] { cycleTableCol }, sensBlockColor);
			} else {
				setCellsBackground(cycleTableModel, new int[] { row }, new int[] { cycleTableCol }, ColorMap.lightgray);
			}
		}
	}
}

/**
 * Puts a "Controller" group over the first three fixed columns and a "Sensors" group over the
 * sensor columns; the cycle header gets a "Time Cycles" group holding one subgroup per cycle, or
 * one blank subgroup over the placeholder column.
 */
private void groupColumns() {
	TableColumnModel tcm = fixedTable.getColumnModel();
	ColumnGroup g_controller = new ColumnGroup("Controller");
	g_controller.add(tcm.getColumn(PORT_COL));
	g_controller.add(tcm.getColumn(USEMODE_COL));
	g_controller.add(tcm.getColumn(SENSBLOCK_COL));
	GroupableTableHeader tableHeader = (GroupableTableHeader)fixedTable.getTableHeader();

	TableColumnModel tcm2 = cycleTable.getColumnModel();

	// Add the sensors as a column group
	ColumnGroup g_sensors = new ColumnGroup("Sensors");
	for (int c=0; c<sensors.size(); c++) {
		g_sensors.add(tcm.getColumn(FIRST_SENSOR_COL + c));
	}
	tableHeader.addColumnGroup(g_sensors);
	tableHeader.addColumnGroup(g_controller);
	tableHeader.setUI(new GroupableTableHeaderUI());

	// Add the time cycles as a column group
	ColumnGroup g_timecycs = new ColumnGroup("Time Cycles");
	Collection<TimeCycle> timeCycles = controller.getTimeCycles();
	if (timeCycles.size() == 0) {
		ColumnGroup g_noTimeCycles = new ColumnGroup(" ");
		g_noTimeCycles.add(tcm2.getColumn(0));
		g_timecycs.add(g_noTimeCycles);
	} else {
		int timeCycleNumber = 0;
		for (TimeCycle timeCyc : timeCycles) {
			ColumnGroup g_timecyc = new ColumnGroup(timeCyc.getName());
			// Cycle columns are assigned in getTimeCycles iteration order, the same order
			// setTableData used to fill them.
			g_timecyc.add(tcm2.getColumn(timeCycleNumber++));
			g_timecycs.add(g_timecyc);
		}
	}
	GroupableTableHeader tableHeader2 = (GroupableTableHeader)cycleTable.getTableHeader();
	tableHeader2.addColumnGroup(g_timecycs);
	tableHeader2.setUI(new GroupableTableHeaderUI());

}

/**
 * Rows follow the TreeMap's key order, which means they are sorted by the "sensor:electrode" text.
 */
private void setUnconnectedTableData() {
	// Set the column headers
	int cols = 2;
	unconnected_column = new Object[cols];
	unconnected_column[UNCONNECTED_SENSOR_COL] = "Sensor";
	unconnected_column[UNCONNECTED_ELECTRODE_COL] = "Electrode";

	// Populate the data rows
	unconnected_data = new Object[unconnectedElectrodes.size()][cols];
	
	int rowIdx = 0;
	Iterator it = unconnectedElectrodes.keySet().iterator();
	while (it.hasNext()) {
		String s = (String)it.next();
		String[] sensor_electrode_pair = s.split(":");
		unconnected_data[rowIdx][UNCONNECTED_SENSOR_COL] = sensor_electrode_pair[0];
		unconnected_data[rowIdx][UNCONNECTED_ELECTRODE_COL] = sensor_electrode_pair[1];
		rowIdx++;
	}
	
}

/**
 * Order matters here: reset the errors, find the beans, recalculate cycles, seed the unconnected
 * set, lay out the columns, fill one row per port while removing connected electrodes from the
 * set, then validate.
 */
private void setTableData() {
    // Reset error state
	errorList = new ArrayList<String>();
	setErrorState(false);
	connectedElectrodes = new TreeMap<String, Sensor>();
	unconnectedElectrodes = new TreeMap<String, Sensor>();
	
	// Find the controller and the sensors
	getControllerAndSensors();
	
	if (controller == null) {
		return;
	}

	// Calculate the sense time cycles unless the configuration is read only
	if (false == isReadOnly()) {
		// Cycles are recalculated before they are read below, so the table shows fresh cycles; in
		// read-only mode the stored cycles are shown as they are.
		calcCycles();
	}

	// Initialize a table with all of the electrodes. As connections are
	// found, they are removed from this table.
	Iterator it;
	for (Sensor sensor : sensors.values()) {
		it = sensor.getElectrodes().keySet().iterator();
		while (it.hasNext()) {
			// Every electrode starts out as unconnected: sensor "S1" with electrode "E0" becomes
			// the key "S1:E0".
			unconnectedElectrodes.put(String.format("%s:%s", sensor.getName(), it.next()), sensor);
		}
	}

	Collection<TimeCycle> timeCycles = controller.getTimeCycles();
	// At least one cycle column is kept: two sensors and no cycles give cols = 3 + 2 + 1 = 6 with
	// FIRST_CYCLE_COL = 5.
	int cycles = 1;
	if (timeCycles.size() > 0) {
		cycles = timeCycles.size();
	}

	// Initialize the table model
	int cols = FIRST_SENSOR_COL + sensors.size() + cycles;
	FIRST_CYCLE_COL = FIRST_SENSOR_COL + sensors.size();

	// Create the columns
	column = new Object[cols];
	column[PORT_COL] = "Port";
	column[USEMODE_COL] = "Use Mode";
	column[SENSBLOCK_COL] = "Parallel Group";

	// Set the sensor electrode column headers
	int colIdx = FIRST_SENSOR_COL;
	it = sensors.keySet().iterator();
	while (it.hasNext()) {
		column[colIdx++] = it.next();
	}

	// Create a hash map of sensor objects and their columns
	HashMap<Sensor, Integer> sensorColumns = new HashMap<Sensor, Integer>();
	colIdx = FIRST_SENSOR_COL;
	for (Sensor sensor : sensors.values()) {
		sensorColumns.put(sensor, colIdx++);
	}

	// Count the controller ports that are electrode interface ports
	Collection<Port> ports = controller.getPorts();
	// The ports are counted first so data can be sized exactly; the second pass fills the rows
	// using r, skipping the same ports.
	int validCaptivatePorts = 0;
	for (Port port : ports) {
		if (port.getUseMode() != Port.UseMode.NOT_CAPTIVATE_PORT) {
			validCaptivatePorts++;
		}
	}
	
	// Populate the data rows
	data = new Object[validCaptivatePorts][cols];
	int r = 0;
	for (Port port : ports) {
		if (port.getUseMode() == Port.UseMode.NOT_CAPTIVATE_PORT) {
			// This controller port is not an electrode interface port
			continue;
		}
		data[r][PORT_COL] = port.getName();
		data[r][USEMODE_COL] = 
			(port.getUseMode() == Port.UseMode.AVAIL) ? UNRESTRICTED : port.getUseModeStr();

		// Set the sense block name
		data[r][SENSBLOCK_COL] = port.getSensBlock().getName();
		
		// Clear the sensor electrode cells
		for (int s=0; s<sensors.size(); s++) {
			data[r][FIRST_SENSOR_COL+s] = "";
		}

		// Get connections associated with this port
		for (Connection conn : controller.getConnectionsForPort(port.getName())) {
			// Connections without a target bean are skipped. If a port has several connections to
			// one sensor, the last one wins that cell.
			Sensor sensor = (Sensor)conn.getTargetBean();
			if (sensor != null) {
				String sourceName = conn.getTargetEPName();
				unconnectedElectrodes.remove(String.format("%s:%s", sensor.getName(), sourceName));
				colIdx = sensorColumns.get(sensor);
				data[r][colIdx] = sourceName;
			}
		}
		
		// Show Reserved in the first cell
		if (port.getUseMode() == Port.UseMode.RESERVED) {
			// A reserved port shows Reserved in its first sensor cell, replacing any electrode
			// written there above.
			data[r][FIRST_SENSOR_COL] = RESERVE;
		}
		
		int c = FIRST_CYCLE_COL;
		for (TimeCycle timeCyc : timeCycles) {
			data[r][c] = "";
			// A cycle cell reads "TX" if this port transmits in that cycle, otherwise the element
			// name of the first channel on this port, otherwise stays empty; ports are compared by
			// reference.
			if (timeCyc.getTxControllerPort() == port) {
				// This port transmits during the time cycle
				data[r][c] = "TX";
			} else {
				scan: {
					for (Channel chan : timeCyc.getChannels()) {
						if (chan.getPort() == port) {
							data[r][c] = chan.getElement().getName();
							break scan;
						}
					}
				}
			}
			c++;
		}
		
		// Increment to the next row
		r++;
	}

	// Validation appends to the messages gathered by the earlier steps instead of replacing them.
	validateStatus();
}

/**
 * Takes the first Controller among the displayed beans; sensors are collected only when one is
 * found, unsupported sensor types are skipped with a debug message, and ids 0, 1, 2 are given in
 * name order.
 */
private void getControllerAndSensors() {
    controller = null;
	sensors = new TreeMap<String, Sensor>();
	// Make sure there are 1 or more sensors added to the layout and
    // one controller. Find the controller instance and build 
	// a list of sensors in the system
	List<BaseBean> beans = DcBeanWrapper.getDisplayedBeans();
	for (BaseBean bean : beans) {
		if (bean instanceof Controller) {
			controller = (Controller)bean;
			break;
		}
	}
	if (controller == null) {
		errorList.add("No controller instance found");
		setErrorState(true);
	} else {
		for (BaseBean bean : beans) {
			if (bean instanceof Sensor) {
				if (controller.isSupportedSensorType((Sensor)bean)) {
					sensors.put(bean.getName(), (Sensor)bean);
				} else {
				    StaticInfo.debug("Ignoring unsupported sensor type " + bean.getName(), 1);
				}
			}
		}
		if (sensors.isEmpty()) {
			errorList.add("No sensor instances found");
			setErrorState(true);
		} else {
		    // We need to assign each sensor an integer id for scan table
		    // purposes
		    int id = 0;
		    for (Sensor sensor : sensors.values()) {
		        sensor.setId(id++);
		    }
		}
	}
}

/**
 * Any CaptivateException messages are appended to errorList and the status turns to error; without
 * a controller, nothing is done.
 */
public void assignSensorElectrodes() {	
	try {
		if (controller != null)
			controller.assignSensorElectrodes(sensors);
	} catch (CaptivateException e) {
		errorList.addAll(e.messages);
		setErrorState(true);
	}
}

/**
 * Handles failures the same way as assignSensorElectrodes: the exception's messages are appended
 * and the status goes to error.
 */
public void calcCycles() {
	try {
		if (controller != null) {
			controller.calcTimeCycles();
		}
	} catch (CaptivateException e) {
		errorList.addAll(e.messages);
		setErrorState(true);
	}
}

/**
 * Can only set the error state, never clear it, so the result also reflects failures recorded
 * earlier. Each unconnected electrode adds a message such as "Sensor S1, Electrode E0 is
 * unconnected.".
 */
public boolean validateStatus() {
	// With no controller, the check short-circuits and controller.validateStatus is not called.
	if (controller == null || !controller.validateStatus(errorList))
		setErrorState(true);
	
	for (Sensor sensor : sensors.values()) {
		if (!sensor.validateStatus(errorList)) {
			setErrorState(true);
		}
	}
	
	if (unconnectedElectrodes.size() > 0) {
		setErrorState(true);
		Iterator it = unconnectedElectrodes.keySet().iterator();
		while (it.hasNext()) {
			String[] sensor_electrode_pair = ((String)it.next()).split(":");
			errorList.add(String.format("Sensor %s, Electrode %s is unconnected.", 
							  				 sensor_electrode_pair[0],
							  				 sensor_electrode_pair[1]));
		}
	}
	
	return errorState;
}

public boolean isErrorState() {
	return errorState;
}

/**
 * Error shows a red "Errors" button and disables source export; no error shows a green "OK" button
 * and enables export.
 */
public void setErrorState(boolean errorState) {
    this.errorState = errorState;

	if (this.errorState) {
		statusLed.setText("Errors");
		statusLed.setBackground(java.awt.Color.red);
		exportSourceProject.setEnabled(false);
	} else {
		statusLed.setText("OK");
		statusLed.setBackground(java.awt.Color.green);
		exportSourceProject.setEnabled(true);
	}
}

/**
 * A wait cursor is shown while the clicked button is handled and reset afterwards; the first three
 * branches end by rebuilding the display or opening the code generation dialog.
 */
public void actionPerformed(ActionEvent e) {
	String actionCommand = e.getActionCommand();
	setCursor(new Cursor(Cursor.WAIT_CURSOR));

	// Without a controller, Clear does nothing; with one, it deletes every connection and time
	// cycle and then rebuilds.
	if (e.getSource() == clearConfig && controller != null) {
		controller.deleteConnections();
		controller.clearTimeCycles();
		initDisplay();
	} else if (e.getSource() == exportSourceProject) {
		new CodeGenDialog();
	} else if (e.getSource() == autoAssign) {
		// Assign sensors to electrodes if necessary
		assignSensorElectrodes();

		// Initialize information display
		initDisplay();
	} else if (e.getSource() == statusLed) {
		// Messages are joined one per line; when there are no errors, a short info message is
		// shown instead.
		if (errorState) {
			String errorMsg = "";
			for (String msg : errorList) {
				errorMsg += msg + "\n";
			}
			StaticInfo.error(this, errorMsg);
		} else {
			StaticInfo.info(this, "No errors!");
		}
	}
	
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
}

/**
 * initTable replaces both scroll panes, so their scroll positions are read from the old panes
 * first and then applied to the new ones.
 */
public void initDisplay() {
	// First lets record the scroll bar positions in the fixed table
	// scroll pane
	int tableScrollHorizontalValue = 0;
	int tableScrollVerticalValue = 0;
	if (tableScrollPane != null) {
		tableScrollHorizontalValue = tableScrollPane.getHorizontalScrollBar().getValue();
		tableScrollVerticalValue = tableScrollPane.getVerticalScrollBar().getValue();
	}
	int cycleScrollHorizontalValue = 0;
	int cycleScrollVerticalValue = 0;
	if (cycleScrollPane != null) {
		cycleScrollHorizontalValue = cycleScrollPane.getHorizontalScrollBar().getValue();
		cycleScrollVerticalValue = cycleScrollPane.getVerticalScrollBar().getValue();
	}

	// Re-initialize the tables and unconnected electrodes
	initTable();
	initUnconnectedTable();	
	// Layout runs before the positions are restored, so the new scroll bars have their full ranges
	// and the saved values are not cut back to an empty range.
	validate();
	repaint();

	// Now lets reset the scroll bars to the positions they were at
	// before all this initialization happened.
	if (tableScrollPane != null) {
		tableScrollPane.getHorizontalScrollBar().setValue(tableScrollHorizontalValue);
		tableScrollPane.getVerticalScrollBar().setValue(tableScrollVerticalValue);
		cycleScrollPane.getHorizontalScrollBar().setValue(cycleScrollHorizontalValue);
		cycleScrollPane.getVerticalScrollBar().setValue(cycleScrollVerticalValue);
	}
}

}
