package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Table.table.AttributiveCellRenderer;
import com.ti.msp430.Table.table.AttributiveCellTableModel;
import com.ti.msp430.Table.table.ColoredCell;
import com.ti.msp430.Table.table.MultiSpanCellTable;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Modal dialog showing a matrix with one row per RX electrode and one column per TX electrode.
 * Each data cell holds the name of the element assigned to that TX/RX pair. In self-cap mode there
 * is a single data column with a blank header.
 */
public class SensorElementConfigDialog extends JDialog implements ActionListener
		 {
	private static final long serialVersionUID = 1L;

	protected Sensor sensor;
	
	private transient JPanel	tablePanel;
	private MultiSpanCellTable msTable;
	private AttributiveCellTableModel msTableModel;
	
	private Object[][] data; // Data for the cross-reference TX:RX element matrix 
	private Object[] column; // Column headers for the matrix
	
	private TreeMap<String,Integer> txToColMap; // Used to sort TX by column
	private TreeMap<String,Integer> rxToRowMap; // Used to sort RX by row (colMap is inherently alphabetically sorted)
	
	private boolean isReadOnly = false;
	
	private int FIRST_DATA_ROW = 1; // The data array starts at row 0 but the data starts at row 1, leaving room for the column headers
	private int FIRST_DATA_COL = 1; // Leave column 0 for the row headers

	private JButton okButton;

    /**
     * Editor for the data columns. The combo box is rebuilt on every edit, so its list always
     * reflects the sensor's current element names.
     */
    public class elementCellEditor extends AbstractCellEditor implements TableCellEditor {
        
    	private static final long serialVersionUID = 1L;
    	private TableCellEditor editor;
        private JComboBox editComboBox;

        @Override
        public Object getCellEditorValue() {
            if (editor != null) {
                return editor.getCellEditorValue();
            }
            return null;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        	ArrayList<String> choices = new ArrayList<String>();
        	choices.add(""); // Add a blank item to represent the removal of an assignment
        	choices.addAll(sensor.getElements().keySet());
        	
            editComboBox = new JComboBox(choices.toArray()) {
				private static final long serialVersionUID = 1L;

				@Override // Force combo box to collapse when item selected
                public void contentsChanged(ListDataEvent e) {
                    selectedItemReminder = null; // Prevents combo box from remembering and reselecting the current item if the list data is changed
                	super.contentsChanged(e);
                    // Stopping the edit here passes the chosen name straight to the model's
                    // setValueAt.
                    stopCellEditing(); // End editing on this cell
                }
            };
            // DefaultCellEditor below then selects the cell's current value if it is in the list,
            // so this blank selection only remains for cells whose value is not listed.
            editComboBox.setSelectedIndex(0);
            editor = new DefaultCellEditor(editComboBox);
            return editor.getTableCellEditorComponent(table, value, isSelected, row, column); // This is the only opportunity to return the editor component. If we wanted to add items to the combobox, do it earlier than this.
        }
    }	

	public SensorElementConfigDialog(Sensor sensor) {
		// The dialog is modal, so setVisible(true) at the end of this constructor blocks the
		// caller until the dialog is closed.
		super(DesignCenter.getFrame(), "Sensor TX/RX grouping", true);
		getContentPane().setLayout(new BorderLayout());
		this.sensor = sensor;

		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		
		initSensorConfig();

		// Add buttons across the bottom
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.setLayout(new FlowLayout());
		okButton = new JButton("Close");
		okButton.setPreferredSize(new Dimension(80, 24));
		okButton.addActionListener(this);
		panel.add(okButton);

		getContentPane().add(tablePanel, BorderLayout.CENTER);
		getContentPane().add(panel, BorderLayout.SOUTH);


		getRootPane().setDefaultButton(okButton);
		setResizable(false);

		// pack() must run before getSize() so centering uses the laid-out size. For example, a
		// parent at x=100 with width 800 and a dialog 400 wide gives x=300.
		pack();
		Rectangle parentBounds = DesignCenter.getFrame().getBounds();
		Dimension size = getSize();
		setLocation(parentBounds.x + (parentBounds.width - size.width) / 2,
				parentBounds.y + (parentBounds.height - size.height) / 2);
		setVisible(true);
	}	

	/*
	 * Convert a List of Integer to an int array
	 */
	private int[] buildIntArray(List<Integer> values) {
		int[] array = new int[values.size()];
		int i = 0;
		for (Integer value : values) {
			array[i++] = value;
		}
		return array;
	}

	/*
	 * Build an int array containing values from 0 to count - 1
	 */
	private int[] buildIntArray(int count) {
		int[] array = new int[count];
		for (int j = 0; j < count; j++) {
			array[j] = j;
		}
		return array;
	}

	/*
	 * Apply a background color to an AttributiveCellTableModel at the
	 * specified rows and columns
	 */
	private void setCellsBackground(AttributiveCellTableModel model, int[] rows,
			int[] cols, Color bgColor) {
		ColoredCell cellAttr = (ColoredCell) model.getCellAttribute();
		cellAttr.setBackground(bgColor, rows, cols);
	}

	/**
	 * Rebuilds data and column from the sensor. Row 0 holds the TX headers and column 0 the RX
	 * names. For example, 2 RX and 3 TX electrodes give a 3x4 data array.
	 */
	private synchronized void setTableData() {
		TreeMap<String, Element> dataElements = sensor.getElements();
		// Without elements only the blank header cell is shown.
		if (dataElements == null || dataElements.isEmpty()) {
			data = new Object[][] { { "" } };
			column = new Object[] { "" };
			return;
		}
		
		
		TreeMap<String, Electrode> rxElectrodes = sensor.getElectrodes(Electrode.Direction.RX);
		int RowCount = rxElectrodes.size();
		
		int row = 0;
		rxToRowMap = new TreeMap<String, Integer>();
		// Rows are 0-based in TreeMap key order. FIRST_DATA_ROW is added when indexing data.
		for(String electrodeName : rxElectrodes.keySet()) {
			rxToRowMap.put(electrodeName, row++);
		}
		
		int colCount;
		int col = 1;

		// Self-cap has one data column, mapped under the key "".
		if(sensor.getCapMode() == Sensor.CapMode.SELF) {
			colCount = 1;
			
			column = new Object[colCount+1];
			column[0] = "";
			column[1] = "";

			txToColMap = new TreeMap<String, Integer>();
			txToColMap.put("", 1);
		}
		else {
			TreeMap<String, Electrode> txElectrodes = sensor.getElectrodes(Electrode.Direction.TX);
			colCount = txElectrodes.size();
			
			column = new Object[colCount+1];
			column[0] = "";
			
			txToColMap = new TreeMap<String, Integer>();
			for(String electrodeName : txElectrodes.keySet()) {
				txToColMap.put(electrodeName, col);
				column[col++] = electrodeName;
			}
		}
		
		// The extra row and column hold the headers.
		data = new Object[RowCount + 1][colCount + 1];
		
		// Every cell starts as "" so that the model's toString and equals calls never meet null.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[0].length; j++) {
				data[i][j] ="";
			}
		}
		// Headers name every electrode, including those with no element assigned.
		for (String rxName : rxToRowMap.keySet())
			data[rxToRowMap.get(rxName) + FIRST_DATA_ROW][0] = rxName;
		for (String txName : txToColMap.keySet())
			data[0][txToColMap.get(txName)] = txName;
		
		for(Element element : sensor.getElements().values()) {
			Electrode tx = element.getTx();
			Electrode rx = element.getRx();
			
			// Every element's RX name must be in rxToRowMap, or the null returned by get fails on
			// unboxing.
			row = rxToRowMap.get(rx.getName())+FIRST_DATA_ROW;
			col = 1; // Init the column in assumption of self-cap mode
			
			if (sensor.getCapMode() == Sensor.CapMode.MUTUAL) {
				col = txToColMap.get(tx.getName());
			}

			data[row][col] = element.getName();
		}
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly  = isReadOnly;
		initSensorConfig();
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}
	
	public synchronized void initSensorConfig() {
		setTableData();//This is where the table data is initialized.
		updateGui();	
	}
	
	public synchronized void updateGui() {
		// The model reads data and column directly, so edits show without copying. Row 0 and
		// column 0 are headers and are never editable.
		msTableModel = new AttributiveCellTableModel(data.length, column.length) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int col) { // Only allow editing is the data cells
				if(isReadOnly()) {
					return false;
				}
				if(col < FIRST_DATA_COL || row < FIRST_DATA_ROW) {
					return false;
				}
				else {
					return true;
				}
			}
			// Row 0 always holds Strings after setTableData.
			public Class getColumnClass(int column) { // This controls how the data is rendered depending on the class of the row object
				return getValueAt(0, column).getClass();
			}
			public int getColumnCount() { // Returns the # of columns in the matrix and associated data
				return column.length;
			}
			public int getRowCount() { // Returns the # of rows in the matrix and associated data
				return data.length;
			}
			public String getColumnName(int col) { // The column header corresponds to the sensor's electrodes
				return (String)column[col];
			}
			
			// Choosing a blank leaves everything as it was. Otherwise the element swaps places: if
			// E sits at TX0/RX1 and F at TX1/RX0, putting E into TX1/RX0 moves F to TX0/RX1 and
			// into E's old cell.
			public void setValueAt(Object aValue, int row, int col) { // When a cell is edited
				String newElement = aValue.toString();							
				if (newElement.equals(""))
					return;
				
				String rx = data[row][0].toString();
				String tx = data[0][col].toString();
				
				Electrode txElectrode = sensor.getElectrode(tx);
				Electrode rxElectrode = sensor.getElectrode(rx);
				
				// Potential problem here is that newElement might already be assigned. If so, we need to swap out the conflicting existing element. 
				Element element = sensor.getElement(newElement);
				
				// E's old TX/RX must be read before E is moved below, because the displaced
				// element takes them over.
				Electrode displacedTx = element.getTx();
				Electrode displacedRx = element.getRx();
				
				// This lookup must run before element.setTx/setRx, or it could return the element
				// being assigned.
				Element displacedElement = sensor.getElementForTxRx(txElectrode, rxElectrode);
				String displacedElementName = "";
				if(displacedElement != null) {
					displacedElementName = displacedElement.getName();
					displacedElement.setTx(displacedTx);
					displacedElement.setRx(displacedRx);
				}
				
				element.setTx(txElectrode);
				element.setRx(rxElectrode);
				
				// We have to swap out any duplicate elements in the data array
				for(int i = FIRST_DATA_ROW; i < data.length; i++)
					for(int j = FIRST_DATA_COL; j < data[0].length; j++)
						if(!(row == i && col == j)) {// Skip over the cell that's being edited
							if(newElement.equals(data[i][j].toString())) {
								// We've got an element matching the newElement in a different location in our data array. We have to put the displaced element in this spot
								data[i][j] = displacedElementName; //This sticks the existing instance of the element into the data array
								fireTableCellUpdated(i, j);
							}
						}
				// This is written after the loop, which skips the edited cell.
				data[row][col] = newElement;
				fireTableCellUpdated(row, col);
			}
			
			public Object getValueAt(int row, int col) {
				return data[row][col];				
			}
		};

		msTable = new MultiSpanCellTable(msTableModel) {
			private static final long serialVersionUID = 1L;
		};

		AttributiveCellRenderer renderer = new AttributiveCellRenderer();
		renderer.setNoFocusBorder(new LineBorder(Color.LIGHT_GRAY, 1));
		renderer.setHorizontalAlignment(SwingConstants.CENTER);

		msTable.setDefaultRenderer(Object.class, renderer);
		msTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		msTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		msTable.setBackground(ColorMap.white);
		
		setCellsBackground(msTableModel, buildIntArray(data.length), new int[] { 0 }, ColorMap.lightcyan);
		setCellsBackground(msTableModel, new int[] { 0 }, buildIntArray(data[0].length),ColorMap.wheat);
	
		// Only data columns get the element editor and tooltip renderer. Column 0 keeps the
		// default renderer.
		for(int i = FIRST_DATA_COL; i < column.length; i++) {
			TableColumn col = msTable.getColumnModel().getColumn(i);

			col.setCellEditor(new elementCellEditor());
			
			AttributiveCellRenderer cellRenderer = new AttributiveCellRenderer();
			cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
			cellRenderer.setToolTipText("Select the electrode to assign to the TX/RX combination");
			col.setCellRenderer(cellRenderer);
		}
		// This is the middle panel where the table is displayed
		tablePanel.add(msTable, BorderLayout.CENTER);
		// The panel is sized to the table so pack() fits the dialog to the matrix.
		tablePanel.setPreferredSize(msTable.getPreferredSize());
		
		validate();
		repaint();
	}

	private void okButtonHandler() {
		dispose();
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			okButtonHandler();
		}
	}
}
