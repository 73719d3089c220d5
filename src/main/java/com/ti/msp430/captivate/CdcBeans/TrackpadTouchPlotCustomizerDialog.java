/*
 * Builds and shows a modal dialog, centred over the main frame, that edits a GenericPlotter's grid
 * flags and x/y axis ranges. The constructor seeds every control from the plotter's current values
 * and then blocks in setVisible until the dialog is disposed. Apply and Close both go through
 * invokeApply, which queues one GUI update task that copies all control values back to the plotter
 * and repaints it; Close also disposes the dialog. Toggling a checkbox or typing a value changes
 * nothing on the plot until one of these buttons is pressed.
 */
package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Gui.NumericField;
import com.ti.msp430.Plotter.GenericPlotter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/***
 *  Dialog for configuring the grid display and axis ranges
 *  of a trackpad touch plot.
 ****/
public class TrackpadTouchPlotCustomizerDialog extends JDialog implements ActionListener, ItemListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Plot the controls are seeded from in the constructor and written back to by the queued task
     * in invokeApply; it is set once and never replaced.
     */
    private GenericPlotter plotter;
    
	/* Apply and Close buttons */
    private JButton applyButton;
	private JButton closeButton;

    /* Plot configuration controls */
    private JCheckBox horizGridCheck;
    private JCheckBox vertGridCheck;

    private NumericField yMin;
    private NumericField yMax;
    private NumericField xMin;
    private NumericField xMax;

    /* Constructor */
	public TrackpadTouchPlotCustomizerDialog(GenericPlotter plot) 
	{
	    // Modal and owned by the main frame, so the setVisible call at the end of this constructor
	    // does not return until the dialog is disposed.
	    super(DesignCenter.getFrame(), "Plot Display Options", true);
	    plotter = plot;

	    getContentPane().setLayout(new BorderLayout());

	    /* Create the main edit panel*/
	    JPanel defnPanel = new JPanel();
	    defnPanel.setLayout(new BoxLayout(defnPanel, BoxLayout.Y_AXIS));
       
	    JPanel gridPanel = new JPanel();
	    gridPanel.setLayout(new BorderLayout());
	    // The titled border plus 5 pixels of empty padding wraps the panel's existing border, so
	    // the title sits outside the padding.
	    gridPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Grid Display"),
                    BorderFactory.createEmptyBorder(5,5,5,5)), 
                    gridPanel.getBorder()));
	    
	    horizGridCheck = new JCheckBox("Horizontal Grid");
	    horizGridCheck.setToolTipText("Display horizontal grid lines");
	    // Checkboxes start from the plotter's current grid flags; this dialog is registered as
	    // their item listener.
	    horizGridCheck.setSelected(plotter.getHorizontalGrid());
	    horizGridCheck.addItemListener(this);
	    
	    vertGridCheck = new JCheckBox("Vertical Grid");
	    vertGridCheck.setToolTipText("Display vertical grid lines");
	    vertGridCheck.setSelected(plotter.getVerticalGrid());
	    vertGridCheck.addItemListener(this);
	    
	    gridPanel.add(horizGridCheck, BorderLayout.NORTH);
	    gridPanel.add(vertGridCheck, BorderLayout.CENTER);
	    
	    defnPanel.add(gridPanel);
	    
        JPanel axesPanel = new JPanel();
        axesPanel.setLayout(new BoxLayout(axesPanel, BoxLayout.Y_AXIS));
        axesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Axis Range Control"),
                    BorderFactory.createEmptyBorder(5,5,5,5)), 
                    axesPanel.getBorder()));
        
        /* create controls for x-axis panel */
        {
            JPanel rangePanel = new JPanel();
            
            /* Minimun X value */
            {
                JPanel subPanel = new JPanel();
                subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
                
                JLabel minLabel = new JLabel("Minimum X Value");
                subPanel.add(minLabel);
                xMin = new NumericField(plotter.getXMin(), 6);
                subPanel.add(xMin);
                
                // rangePanel keeps JPanel's default FlowLayout, which does not use the
                // BorderLayout constraint for placement, so the two subpanels sit side by side in
                // the order they are added.
                rangePanel.add(subPanel, BorderLayout.NORTH);
            }
            
            /* Maximum X value */
            {
                JPanel subPanel = new JPanel();
                subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
                
                JLabel maxLabel = new JLabel("Maximum X Value");
                subPanel.add(maxLabel);
                xMax = new NumericField(plotter.getXMax(), 6);
                subPanel.add(xMax);
                
                rangePanel.add(subPanel, BorderLayout.CENTER);
            }

            axesPanel.add(rangePanel);
        }
	    
        /* create controls for y-axis panel */
        {
            JPanel rangePanel = new JPanel();
            
            /* Minimun Y value */
            {
                JPanel subPanel = new JPanel();
                subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
                
                JLabel minLabel = new JLabel("Minimum Y Value");
                subPanel.add(minLabel);
                yMin = new NumericField(plotter.getYMin(), 6);
                subPanel.add(yMin);
                
    	        rangePanel.add(subPanel, BorderLayout.NORTH);
            }
            
            /* Maximum Y value */
            {
                JPanel subPanel = new JPanel();
                subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
                
                JLabel maxLabel = new JLabel("Maximum Y Value");
                subPanel.add(maxLabel);
                yMax = new NumericField(plotter.getYMax(), 6);
                subPanel.add(yMax);
                
                rangePanel.add(subPanel, BorderLayout.CENTER);
            }
            
            axesPanel.add(rangePanel);
            
            /* add title panel to definition panel */
            defnPanel.add(axesPanel);
        }
        

	    /* Add the buttons for this panel */
	    JPanel btnPanel = new JPanel();
	    btnPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        btnPanel.setLayout(new FlowLayout());

        /* Create button for applying the changes to the plot */
        applyButton = new JButton("Apply");
        // The same fixed 80x24 preferred size gives both buttons equal width in the FlowLayout
        // row.
        applyButton.setPreferredSize(new Dimension(80, 24));
        applyButton.addActionListener(this);
        btnPanel.add(applyButton);

	    closeButton = new JButton("Close");
	    closeButton.setPreferredSize(new Dimension(80, 24));
        closeButton.addActionListener(this);
        btnPanel.add(closeButton);
	    
        /* Add the panel and set the default panel close button */
	    getContentPane().add(defnPanel, BorderLayout.CENTER);    
	    getContentPane().add(btnPanel, BorderLayout.SOUTH);
	    // Close is the default button, so pressing Enter applies the settings and then closes the
	    // dialog.
	    getRootPane().setDefaultButton(closeButton);

	    /* Prevent the panel from being resized, Size the panel */
	    setResizable(false);
	    // pack sizes the dialog from its contents first, so getSize below returns the final size
	    // used for centring.
	    pack();
            
	    Rectangle frameBounds = DesignCenter.getFrame().getBounds();
	    Dimension dlgSize = getSize();

	    // Centres on the main frame: with a frame at x 100 and width 800 and a dialog 300 wide, x
	    // = 100 + (800 - 300) / 2 = 350. A dialog wider than the frame gets a negative offset and
	    // starts left of the frame's edge.
	    int x = frameBounds.x + ((frameBounds.width  - dlgSize.width)/2);
	    int y = frameBounds.y + ((frameBounds.height - dlgSize.height)/2);
	    setLocation(x, y);
	    setVisible(true);
	    
	} // Constructor
    /**
     * Hands the update to GuiUpdateQueue instead of changing the plotter directly; the task reads
     * the controls when it runs, not at the moment the button was pressed.
     */
    protected void invokeApply()
    {
        // Queue up the gui update request
        GuiUpdateEvent event = new GuiUpdateEvent(new Runnable() {
            public synchronized void run() 
            {
                /* Update the plot object*/
                plotter.setVerticalGrid(vertGridCheck.isSelected());
                plotter.setHorizontalGrid(horizGridCheck.isSelected());

                /* Set x-axis and y-axis ranges */
                plotter.setXRange( xMin.getValue(), xMax.getValue() );
                plotter.setYRange( yMin.getValue(), yMax.getValue() );
                
                /* Repaint the plotter window */
                plotter.repaint();
            }});
            GuiUpdateQueue.put(event);
    }
	
    public void actionPerformed(ActionEvent e)
    {
        // Pressing Close queues the apply before disposing, so edits are not lost; the queued task
        // still reads the controls after dispose.
        if (e.getSource() == closeButton)
        {
            /* Apply the plot settings and close the dialog */
            invokeApply();

            dispose();
        }
        
        /* Apply the plot settings without closing the dialog */
        if (e.getSource() == applyButton)
        {
            invokeApply();
        }
    }
    
    /**
     * Left empty, so checkbox changes reach the plotter only when invokeApply runs.
     */
    public void itemStateChanged(ItemEvent e)
    {
    }
}
