/*
 * Shows a tuning command as a single button named after the parameter. Pressing it calls
 * writeValue and sends the command. Value, minimum and maximum setters all do nothing, so the
 * parameter keeps the zeros given in its constructor. A reply carrying the same command only
 * clears the waiting flag.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CommandTuningParam extends TuningParam implements ActionListener {

    private static final long serialVersionUID = 1L;

    // GUI items
    protected transient JPanel paramPanel = null;
    protected transient JButton  commandButton = null;

    public CommandTuningParam(String name, String description, int cmd) {
        super(name, description, cmd, 0, 0, 0);
        displayMode = DisplayMode.PRIVATE;
    }

    /**
     * commandButton exists only after initAll has run.
     */
    public void setEnabled(boolean bEnable) {
        commandButton.setEnabled(bEnable);
    }

    @Override
    public void clearGui() { } // do nothing

    @Override
    public void initAll(boolean reset) {
        // initalize the data vals first
        super.initAll(reset);

        JPanel panel = getPanel();
            
        // setup gui items
        if (paramPanel != null) {
            paramPanel.removeAll();
            panel.remove(paramPanel);
            paramPanel = null;
        }
        
        if (paramPanel == null) {
            paramPanel = new JPanel();
            paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.X_AXIS));
            panel.add(paramPanel);

            // put the name in a button 
            commandButton = new JButton(getName());
            commandButton.setToolTipText(description);
            commandButton.setBackground(ColorMap.lightgray);
            commandButton.addActionListener(this);
            paramPanel.add(commandButton);
            paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }
    }

    @Override
    public void setCurrVal(int currVal) { } // do nothing 

    @Override
    public void setMinVal(int minVal) { } // do nothing 

    @Override
    public void setMaxVal(int maxVal) { } // do nothing 

    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent tpde) {
        // Replies carry nothing to store, so a matching command only ends the wait.
        if (tpde.cmd == cmd) { 
            setIsWaiting(false);
            return true;
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == commandButton) {
            writeValue();
        }
    }
}
