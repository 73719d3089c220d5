package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Integer parameter of the controller, shown as a spinner, or as a drop-down list when a value
 * map is set.
 */
public class IntTuningParam extends TuningParam implements ChangeListener, ActionListener {

    private static final long serialVersionUID = 1L;

    // GUI items
    protected transient JPanel paramPanel = null;
    protected transient JSpinner valueSpinner = null;
    protected transient JComboBox valueList = null;

    // true while a value received from the board is being stored
    private transient boolean valueFromBoard = false;

    public IntTuningParam(String name, String description, int defaultVal, int minVal, int maxVal, int cmd) {
        super(name, description, cmd, minVal, maxVal, defaultVal);
    }

    @Override
    public void clearGui() {
        // Unlike the base version, this does nothing before initAll has built the row.
        if (paramPanel != null) {
            paramPanel.removeAll();
            paramPanel = null;
        }
    }

    @Override
    public void initAll(boolean reset) {
        // initalize the data vals first
        super.initAll(reset);

        // The data values are reset first so the widgets built below show the reset value.
        JPanel panel = getPanel();

        // setup gui items
        if (paramPanel != null) {
            // The old row is taken out of the shared top panel first, so repeated initAll calls do
            // not stack rows.
            paramPanel.removeAll();
            panel.remove(paramPanel);
            paramPanel = null;
        }
        valueSpinner = null;
        valueList = null;

        paramPanel = new JPanel();
        paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.X_AXIS));
        panel.add(paramPanel);

        final ParamLinkLabel albl = getNameLabel();
        paramPanel.add(albl);
        paramPanel.add(Box.createHorizontalGlue());

        MouseAdapter showHelp = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                albl.invokeEditorPaneUpdate();
            }
        };

        if (valueMap != null) {
            valueList = new JComboBox(valueMap.keySet().toArray());
            // If the current value has no label in the map, the list keeps its default selection.
            Integer index = getKeyIndexForValue(getCurrVal());
            if (index != null) {
                valueList.setSelectedIndex(index);
            }
            valueList.setMaximumSize(new Dimension(20, 30));
            valueList.setEnabled(!getReadOnly());
            // The listener is added after the initial selection, so setting up the list does not
            // write a value back.
            valueList.addActionListener(this);
            valueList.addMouseListener(showHelp);
            paramPanel.add(valueList);
        } else {
            // SpinnerNumberModel throws IllegalArgumentException when currVal lies outside
            // minVal..maxVal.
            valueSpinner = new JSpinner(new SpinnerNumberModel(getCurrVal(), getMinVal(), getMaxVal(), 1));
            valueSpinner.setMaximumSize(new Dimension(20, 30));
            valueSpinner.setEnabled(!getReadOnly());
            valueSpinner.addChangeListener(this);
            ((JSpinner.NumberEditor) valueSpinner.getEditor()).getTextField().addMouseListener(showHelp);
            paramPanel.add(valueSpinner);
        }
        paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
    }

    /**
     * Stores a value received from the board and shows it. The board already holds the value, so
     * the listeners are not told: a listener that writes every change to the board would send it
     * back.
     */
    protected void setValueFromDataEvent(TuningParamDataEvent evt) {
        // Set before setCurrVal so the notifyListeners override below stays silent while the
        // board's value is stored, and cleared before the base handler runs.
        valueFromBoard = true;
        setCurrVal(evt.value);
        if (valueList != null) {
            Integer index = getKeyIndexForValue(evt.value);
            if (index != null) {
                // Selecting fires actionPerformed, which stores the same mapped value again;
                // setCurrVal ignores equal values, so nothing more happens.
                valueList.setSelectedIndex(index);
            }
        } else {
            // Setting the spinner fires stateChanged with the value just stored, which setCurrVal
            // ignores.
            valueSpinner.setValue(evt.value);
        }
        valueFromBoard = false;
        // ends the wait and logs the frame; the value is already stored
        super.tuningParamDataEvent(evt);
    }

    @Override
    protected void notifyListeners() {
        // Listeners of both kinds are skipped only while setValueFromDataEvent is storing a board
        // value.
        if (!valueFromBoard) {
            super.notifyListeners();
        }
    }

    /**
     * Device replies arrive off the Swing thread, so the update is queued as a GUI update event.
     */
    @Override
    public boolean tuningParamDataEvent(final TuningParamDataEvent tpde) {
        if (tpde.cmd == cmd) {
            // The value is stored later on the GUI thread, so true is returned before the update
            // has run.
            GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {

                @Override
                public synchronized void run() {
                    setValueFromDataEvent(tpde);
                }
            }));
            return true;
        }
        return false;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only changes from this row's own spinner are taken.
        if (e.getSource() == valueSpinner) {
            setCurrVal(((Number) valueSpinner.getValue()).intValue());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == valueList) {
            setCurrVal(valueMap.get((String) valueList.getSelectedItem()));
        }
    }
}
