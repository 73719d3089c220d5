/*
 * Shows a tuning value that is either 0 or 1 as a check box on the parameter's panel. Clicking the
 * box stores 1 or 0 through setCurrVal. A reply with the same command is not applied right away.
 * It goes onto GuiUpdateQueue, and the queued task clears the waiting flag and brings the value
 * and check box up to date. Minimum and maximum can't be changed, because their setters do
 * nothing.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class BoolTuningParam extends TuningParam implements ActionListener {

    private static final long serialVersionUID = 1L;

    // GUI items
    protected transient JPanel paramPanel = null;
    protected transient JCheckBox  valueButton = null;

    public BoolTuningParam(String name, String description, int cmd, boolean defVal) {
        // The boolean default becomes 1 for true and 0 for false, the only two values this class
        // handles.
        super(name, description, cmd, 0, 0, defVal ? 1 : 0);
    }

    @Override
    public void clearGui() {
        if (paramPanel != null) {
            paramPanel.removeAll();
            paramPanel = null;
        }
    }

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

            final ParamLinkLabel albl = getNameLabel();
            paramPanel.add(albl);
            paramPanel.add(Box.createHorizontalGlue());
            valueButton = new JCheckBox();
            valueButton.addActionListener(this);
            valueButton.setEnabled(!getReadOnly());
            if (currVal == 1)
                valueButton.setSelected(true);
            // A mouse click on the check box also refreshes the label's editor pane.
            valueButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    albl.invokeEditorPaneUpdate();
                }
            });
            paramPanel.add(valueButton);
            paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }
    }

    @Override
    public void setMinVal(int minVal) { } // do nothing 

    @Override
    public void setMaxVal(int maxVal) { } // do nothing 

    /**
     * The update runs later as a GuiUpdateEvent, so the reply's value reaches currVal and the
     * check box through the GUI update queue. The check box is changed only when the value
     * differs.
     */
    protected void invokeDataUpdate(final TuningParamDataEvent tpde) {

        final String name = getName();
        GuiUpdateQueue.put(new GuiUpdateEvent(
              new Runnable() {                                                                                                                                                               
                @Override
                public synchronized void run() {
                    setIsWaiting(false);
                    if (getCurrVal() != tpde.value) {
                        setCurrVal(tpde.value);
                        valueButton.setSelected(tpde.value == 1);
                    }
                    // dump the received bytes when debugging
                    if (StaticInfo.getDebug() >= 1) {
                        String msg = name + " Received: ";
                        byte [] byteArray = tpde.toByteArray();
                        for (int i = 0; i < byteArray.length; i++) {
                            // Masking makes each byte unsigned before hex conversion, without
                            // padding: byte -1 prints as "ff" and byte 10 as "a".
                            int bb = byteArray[i] & 0xff;
                            msg += " " + Integer.toString(bb, 16);
                        }
                        StaticInfo.debug(msg, 1);
                    }
                }
            }));
    }

    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent tpde) {
        if (tpde.cmd == cmd) { 
            invokeDataUpdate(tpde);
            return true;
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == valueButton) {
            if (valueButton.isSelected())
                setCurrVal(1);
            else
                setCurrVal(0);
        }
    }
}
