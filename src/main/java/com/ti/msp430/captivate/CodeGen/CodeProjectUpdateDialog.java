/*
 * A modal dialog that picks an existing project directory and updates only its user configuration
 * through a ProjectExporter. The layout, centring and button handling match CodeProjectGenDialog.
 * Unlike that dialog, it does no emptiness check, and the chosen directory is held in a static
 * field, so the last selection carries over to later dialogs in the same run. The default
 * directory is the user's home directory.
 */
package com.ti.msp430.captivate.CodeGen;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.DataView.CaptivateException;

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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class CodeProjectUpdateDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance starts from the directory chosen last, beginning at user.home.
	 */
	private static File outDir = new File(System.getProperty("user.home")); 
	private JButton browseButton;
	private JTextField outDirLabel;
	private JButton okButton;
	private JButton cancelButton;
	
	public CodeProjectUpdateDialog() {
		super(DesignCenter.getFrame(),"Settings", true);
		getContentPane().setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		JPanel filePanel = new JPanel();
		filePanel.setBorder(BorderFactory.createTitledBorder("Output Directory"));
		filePanel.setLayout(new FlowLayout());
		outDirLabel = new JTextField(outDir.getAbsolutePath());
		outDirLabel.setEditable(false);
		filePanel.add(outDirLabel);
		browseButton = new JButton("Browse");
		filePanel.add(browseButton);
		browseButton.addActionListener(this);
		mainPanel.add(filePanel);		
		JPanel controlPanel = new JPanel();
		controlPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		controlPanel.setLayout(new FlowLayout());
		okButton = new JButton("OK");
		okButton.setPreferredSize(new Dimension(80, 24));
		okButton.addActionListener(this);
		controlPanel.add(okButton);
		cancelButton = new JButton("CANCEL");
		cancelButton.setPreferredSize(new Dimension(80, 24));
		cancelButton.addActionListener(this);
		controlPanel.add(cancelButton);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(controlPanel, BorderLayout.SOUTH);
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		pack();
		Rectangle canvas = DesignCenter.getFrame().getBounds();
		Dimension fileDialogSize = getSize();
		setLocation(canvas.x + (canvas.width - fileDialogSize.width) / 2,
				    canvas.y + (canvas.height - fileDialogSize.height) / 2);
		// The dialog is modal, so the constructor returns only after the dialog is disposed.
		setVisible(true);
	}
	
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
        	okButtonHandler();
        }
        if (e.getSource() == cancelButton) {
        	dispose();
        }
        if (e.getSource() == browseButton) {
        	browseForOutputDir();
        }
    }
    
    private void browseForOutputDir() {
        // Creates the remembered directory and any missing parents before the chooser opens.
        outDir.mkdirs();
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setFileFilter(new FileFilter() {
        	public boolean accept(File f) {
        		return f.isDirectory();
        	}
        	public String getDescription() {
        		return "Any folder";
        	}
        });
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setApproveButtonToolTipText("Select the existing project directory");
        fc.setDialogTitle("Source existing source directory");
        // The chooser opens at the remembered directory.
        fc.setCurrentDirectory(outDir);
        int retVal = fc.showDialog(this, "Select");
        // Cancelling or closing the chooser leaves the shared directory unchanged.
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        outDir = fc.getSelectedFile();
		outDirLabel.setText(outDir.getAbsolutePath());
    }

	/**
	 * The directory's contents are not checked before the update runs.
	 */
	private void okButtonHandler() {
		try {
			// When the factory returns null, no update happens, but the dialog still closes.
			ProjectExporter pe = ProjectExporterFactory.buildProjectExporter(outDir,DesignCenter.instance().getProjectName(), Controller.instance());
			if (pe!=null)
				pe.updateUserConfig();
		}
		catch (CaptivateException ce) {
			// Every message in the exception is shown, joined with ", ".
			StaticInfo.error(this, "Updating the user configuration failed: " + String.join(", ", ce.messages));
		}
		// The dialog is closed whether or not the update succeeded; a failure has been reported.
		dispose(); 
	}
}
