/*
 * A modal dialog that picks an output directory and generates a code project into it. The default
 * directory is the project path plus "/src". The constructor builds the panels, centres the dialog
 * over the main frame and shows it, and because the dialog is modal, it returns only after the
 * dialog is disposed. On OK, a non-empty directory first needs confirmation. A ProjectExporter is
 * then built for the directory, project name and controller and asked to export, any
 * CaptivateException is reported, and the dialog closes.
 */
package com.ti.msp430.captivate.CodeGen;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class CodeProjectGenDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Each dialog keeps its own choice, starting at the project's src folder.
	 */
	private File outDir;
	private final JButton browseButton;
	private final JTextField outDirLabel;
	private final JButton okButton;
	private final JButton cancelButton;
	
	public CodeProjectGenDialog() {
		super(DesignCenter.getFrame(),"Settings", true);
		getContentPane().setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		JPanel filePanel = new JPanel();
		filePanel.setBorder(BorderFactory.createTitledBorder("Output Directory"));
		filePanel.setLayout(new FlowLayout());
		outDir = new File(DesignCenter.instance().getProjectPath()+"/src"); 
		outDirLabel = new JTextField(outDir.getAbsolutePath());
		// Read-only, so the directory can change only through Browse.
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
		// Centres the dialog on the frame: for example, a frame at x 100 with width 1000 and a
		// dialog 400 wide gives x = 100 + 300 = 400.
		setLocation(canvas.x + (canvas.width - fileDialogSize.width) / 2,
				    canvas.y + (canvas.height - fileDialogSize.height) / 2);
		// The dialog is modal, so this call blocks until the dialog is disposed.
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
        // Creates the current output directory and any missing parents before the chooser opens.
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
        fc.setApproveButtonToolTipText("Select the directory where the"
				+ " source shall be written");
        fc.setDialogTitle("Source output directory");
        // The chooser opens at the project path, not at the current output directory.
        fc.setCurrentDirectory(new File(DesignCenter.instance().getProjectPath()));
        int retVal = fc.showDialog(this, "Select");
        // Cancelling or closing the chooser leaves the output directory unchanged.
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        outDir = fc.getSelectedFile();
		outDirLabel.setText(outDir.getAbsolutePath());
    }

	private void okButtonHandler() {
		{
			// File.list returns null when the path is not a readable directory, so a missing
			// directory goes straight to export without a warning.
			String[] files = outDir.list();
			if(files != null && files.length > 0) {
				Object[] options = new Object[2];
				options[0] = "OK";
				options[1] = "Cancel";
		    	// The "OK"/"Cancel" options map to indices 0 and 1, and only OK (0, OK_OPTION) goes on;
		    	// Cancel, the close button and Escape abort. Cancel is also the default choice.
		    	if(JOptionPane.showOptionDialog
		    			(CdcDesignCenter.instance().getFrame(), 
		    			String.format("WARNING: '%s' is not empty.\n" +
		    					"All existing contents will be deleted.\n" +
		    					"Press OK to remove directory contents " +
		    					"and continue with code generation.\n" +
		    					"Press Cancel to cancel and choose another" +
		    					" target directory.", outDir), null, 
		    			JOptionPane.OK_CANCEL_OPTION, 
		    			JOptionPane.WARNING_MESSAGE, null, options, options[1])
		    			!= JOptionPane.OK_OPTION) 
		    	{
		        	return;
		    	}
			}
        }

		// When the factory returns null, nothing is exported, but the dialog still closes.
		try {
			ProjectExporter pe = ProjectExporterFactory.buildProjectExporter(outDir,DesignCenter.instance().getProjectName(), Controller.instance());
			if (pe!=null)
				pe.export();
		}
		catch (CaptivateException ce) {
			// Every message in the exception is shown, joined with ", ".
			StaticInfo.error(this, "Code generation failed: " + String.join(", ", ce.messages));
		}
		// The dialog is closed whether or not the export succeeded; a failure has been reported.
		dispose(); 
	}
}
