/*
 * Modal settings dialog that edits the HID connection IDs (vendor, product, interface number) and
 * switches data logging on or off. The constructor reads the current values from the shared CDC
 * instance, builds the ID, options and OK panels, centers the dialog over the main frame and shows
 * it. actionPerformed sends each button to its handler. ID edits reach the HID interface only when
 * OK is pressed, but the logging checkbox takes effect the moment it is clicked, so closing the
 * window without OK drops ID edits yet keeps any logging change.
 */
package com.ti.msp430.captivate.Cdc;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.IntegerField;
import com.ti.msp430.captivate.HidEvents.CdcHidInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This implements a dialog box for setting HID connection IDs and logging options
 */
public class CommSettingsDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;
    // Text
    private IntegerField vid;
    private IntegerField pid;
    private IntegerField intface;
    private JButton resetIdButton;
    private JCheckBox dataLogButton;
    private File elementLog;
    private File sensorLog;
    private JButton okButton;

    /**
     * Default Constructor
     */
    public CommSettingsDialog() {

        // Modal with the main frame as owner, so the setVisible(true) at the end of this
        // constructor blocks until the dialog is disposed.
        super(DesignCenter.getFrame(), "Settings", true);
        getContentPane().setLayout(new BorderLayout());

        // The fields are seeded from the live HID interface, so reopening the dialog shows
        // whatever the last OK applied.
        CdcHidInterface hid = CdcDesignCenter.cdcinstance().getHidInterface();

        // Add text entry for hid connection IDs
        vid = new IntegerField(hid.getVid(), 6);
        pid = new IntegerField(hid.getPid(), 6);
        intface = new IntegerField(hid.getInterfaceNum(), 6);

        // Add the group for setting HID connection IDs
        JPanel idPanel = new JPanel();
        idPanel.setBorder(BorderFactory.createTitledBorder("HID Connection IDs"));
        idPanel.setLayout(new BoxLayout(idPanel, BoxLayout.Y_AXIS));

        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.add(new JLabel("Vendor ID:"));
        rowPanel.add(vid);
        idPanel.add(rowPanel);

        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.add(new JLabel("Product ID:"));
        rowPanel.add(pid);
        idPanel.add(rowPanel);

        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.add(new JLabel("Interface:"));
        rowPanel.add(intface);
        idPanel.add(rowPanel);

        resetIdButton = new JButton("Reset");
        resetIdButton.setToolTipText("Reset the VID, PID and interface number to their default values");
        resetIdButton.addActionListener(this);
        idPanel.add(resetIdButton);

        // Add the options group
        JPanel optionsPanel = new JPanel();
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        dataLogButton = new JCheckBox("Data Logging");
        // The checkbox starts from the actual recording state, not from anything this dialog
        // remembers.
        dataLogButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
        dataLogButton.setToolTipText("Log element and sensor data to CSV files in workspace");
        dataLogButton.addActionListener(this);
        optionsPanel.add(dataLogButton);

        // Add the main ok button
        JPanel p2 = new JPanel();
        p2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        p2.setLayout(new FlowLayout());
        okButton = new JButton("OK");
        okButton.setPreferredSize(new Dimension(80, 24));
        okButton.addActionListener(this);
        p2.add(okButton);

        // Add everything to the dialog
        getContentPane().add(idPanel, BorderLayout.NORTH);
        getContentPane().add(optionsPanel, BorderLayout.CENTER);
        getContentPane().add(p2, BorderLayout.SOUTH);
        // Pressing Enter in any ID field fires the OK button and so applies the IDs.
        getRootPane().setDefaultButton(okButton);

        // Final setup
        setResizable(false);
        // pack must run before getSize below, or the size used for centering would be zero.
        this.pack();

        // Center it on the DCC
        Rectangle frame = DesignCenter.getFrame().getBounds();
        Dimension size = this.getSize();
        // For example, a frame at x=100 and 800 wide with a dialog 300 wide gives x = 100 + (800 -
        // 300) / 2 = 350; y is found the same way.
        this.setLocation(frame.x + (frame.width - size.width) / 2, frame.y + (frame.height - size.height) / 2);
        // Because the dialog is modal, the call does not return until okButtonHandler disposes the
        // dialog or the window is closed.
        setVisible(true);
    }

    /**
     * Button presses
     *
     * @param ae button event
     */
    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == okButton) {
            // Ok button
            okButtonHandler();
        }
        if (ae.getSource() == resetIdButton) {
            // Reset button
            resetButtonHandler();
        }
        if (ae.getSource() == dataLogButton) {
            // Checkbox
            if (dataLogButton.isSelected()) {
                CdcDesignCenter.cdcinstance().startRecording();
                // Reading isRecording back keeps the box in step with the real state if recording
                // did not start.
                dataLogButton.setSelected(CdcDesignCenter.cdcinstance().isRecording());
            } else {
                // Recording stops at once, whether or not OK is pressed later.
                CdcDesignCenter.cdcinstance().stopRecording();
            }
        }
    }

    /**
     * Handler for the Ok button (set new IDs)
     */
    private void okButtonHandler() {

        CdcHidInterface hid = CdcDesignCenter.cdcinstance().getHidInterface();
        // Only this handler writes the three IDs to the HID interface.
        hid.setVid(vid.getValue());
        hid.setPid(pid.getValue());
        hid.setInterfaceNum(intface.getValue());
        this.dispose();
    }

    /**
     * Handler for the ID reset button (default IDs)
     */
    private void resetButtonHandler() {

        CdcHidInterface hid = CdcDesignCenter.cdcinstance().getHidInterface();
        // Only the fields are refilled; the HID interface keeps its old IDs until OK is pressed.
        vid.setValue(hid.getDefaultVid());
        pid.setValue(hid.getDefaultPid());
        intface.setValue(hid.getDefaultInterfaceNum());
    }
}
