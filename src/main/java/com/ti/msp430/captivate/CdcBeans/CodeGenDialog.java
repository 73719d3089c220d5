/*
 * Builds a modal dialog with two project buttons and a Cancel button, centres it on the main frame
 * and shows it, so the constructor blocks until the dialog closes. Each button press disposes the
 * dialog first; the two project buttons then construct the matching code project dialog.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.CodeGen.CodeProjectGenDialog;
import com.ti.msp430.captivate.CodeGen.CodeProjectUpdateDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal choice between generating a new source project and updating an existing one. It shows
 * itself from the constructor and opens the chosen dialog after closing.
 */
public class CodeGenDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;
    private final JButton newProjectButton;
    private final JButton updateProjectButton;
    private final JButton cancelButton;

    public CodeGenDialog() {
        super(DesignCenter.getFrame(), "Generate Source Code", true);
        getContentPane().setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createTitledBorder("Source Project"));
        mainPanel.setLayout(new FlowLayout());
        newProjectButton = new JButton("Generate new project");
        newProjectButton.addActionListener(this);
        mainPanel.add(newProjectButton);
        updateProjectButton = new JButton("Update existing project");
        updateProjectButton.addActionListener(this);
        mainPanel.add(updateProjectButton);
        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        controlPanel.setLayout(new FlowLayout());
        cancelButton = new JButton("CANCEL");
        cancelButton.setPreferredSize(new Dimension(80, 24));
        cancelButton.addActionListener(this);
        controlPanel.add(cancelButton);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(controlPanel, BorderLayout.SOUTH);
        setResizable(false);
        // pack sets the size that the centring below needs.
        pack();
        Rectangle frameBounds = DesignCenter.getFrame().getBounds();
        Dimension dialogSize = getSize();
        // Example: a frame at x 100 that is 800 wide, with a dialog 300 wide, puts the dialog at x
        // 350; y is worked out the same way.
        setLocation(frameBounds.x + (frameBounds.width - dialogSize.width) / 2,
                    frameBounds.y + (frameBounds.height - dialogSize.height) / 2);
        // The dialog is modal, so this call returns only once the dialog is hidden or disposed.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Every branch disposes the dialog, which ends the modal wait in the constructor.
        if (e.getSource() == newProjectButton) {
            dispose();
            new CodeProjectGenDialog();
        } else if (e.getSource() == updateProjectButton) {
            dispose();
            new CodeProjectUpdateDialog();
        } else if (e.getSource() == cancelButton) {
            dispose();
        }
    }
}
