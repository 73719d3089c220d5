package com.ti.msp430.BaseBeans;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DcBeanWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.Customizer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * All beans that have non-trivial customizers should extend from this class
 *
 */
public abstract class BaseBeanCustomizer extends JPanel implements
		ActionListener, Customizer {

	private static final long serialVersionUID = 1L;

	/**
	 * The PropertyChangeSupport must be initialized in the class hierarchy
	 * after which everything that may need to know about changes by the
	 * customizer should register themselves with this support instance.
	 */
	protected PropertyChangeSupport pcs;

	/**
	 * this is the bean instance we are customizing
	 */
	protected BaseBean customizedBean;

	private JLabel nameLabel;
	protected JTextField nameField;

	/**
	 * The subclasses will do most customizing in this panel
	 * as it is automatically added to the base panel and is set 
	 * to the GridBagLayout panel. One could add subpanels to this
	 * panel, if needed.
	 */
	protected JPanel childPanel;

	/**
	 * When adding components with layouts other than BoxLayout, the
	 * GridBagConstraints should be set for the component before adding.
	 */
	protected GridBagConstraints gbc;

	/**
	 * Layout of the child panel.
	 */
	private GridBagLayout gbl;
	
	private boolean noSpaces;
	
	private String originalName;
	
	protected List<BaseBean> siblingBeans;

	/**
	 * 
	 * Renaming 
	 *
	 */
	class NameFieldDocumentListener implements DocumentListener{
		/**
		 * Scan through all displayed beans. We do not allow duplicate
		 * names; an error is reported if another bean already has the name.
		 * An empty name is refused without a report (it is passed through
		 * while the user retypes a name).
		 */
		public boolean isLegalName(String name) {
			// Names become C identifiers and file names (see NoSpaceOrDotDocument)
			if (noSpaces && name.isEmpty())
				return false;
            // Checks against every displayed bean except the one being edited, so retyping the
            // bean's own current name stays legal. On a clash the name is not applied and an error
            // is shown.
            for (BaseBean bean : DcBeanWrapper.getDisplayedBeans()){
                if(bean != customizedBean && bean.getName().equals(name)) {
                	StaticInfo.error(String.format("Illegal name: '%s'. All " +
                			"elements must have unique names", name));
                	return false;
                }               	
            }
            return true;
        }
		
		/**
		 * Every edit, including each keystroke or deleted character, re-validates the whole text.
		 * Only legal names reach the bean, so the bean keeps the last legal name while the field
		 * shows an illegal one.
		 */
		public void insertUpdate(DocumentEvent event) {			
			if(isLegalName(nameField.getText())){		
				customizedBean.setName(nameField.getText());
				// An empty property name with null old and new values always fires, because
				// PropertyChangeSupport only suppresses events when old and new values are equal
				// and non-null.
				pcs.firePropertyChange("", null, null);
			}
		}

		public void removeUpdate(DocumentEvent event) {
			if(isLegalName(nameField.getText())) {				
				customizedBean.setName(nameField.getText());
				pcs.firePropertyChange("", null, null);
			}
		}
		
		public void changedUpdate(DocumentEvent event) {			
			if(isLegalName(nameField.getText())) {				
				customizedBean.setName(nameField.getText());
				pcs.firePropertyChange("", null, null);
			}
		}
	}

	public BaseBeanCustomizer() {
		this(true);
	}
	
	public BaseBeanCustomizer(boolean noSpaces) {
		super();

		this.noSpaces = noSpaces;
		
		// Guards against a second allocation when pcs was already created by
		// addPropertyChangeListener during super() construction, for example through a subclass
		// override.
		if (pcs == null)
			pcs = new PropertyChangeSupport(this);

		setLayout(new BorderLayout());
	}

	/**
	 * Base implementation is bound, nothing worthy for constrained.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Listeners may register before the constructor body has run, so pcs is created lazily
		// here as well.
		if (pcs == null)
			pcs = new PropertyChangeSupport(this);
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	/**
	 * The method that sets the bean instance to be customized and builds
	 * the name field and the child panel.
	 */
	public void setObject(Object bean) {
		// A non-BaseBean argument leaves customizedBean unchanged; if it is still null, the getName
		// call below throws.
		if (bean instanceof BaseBean)
			customizedBean = (BaseBean) bean;
		JPanel p_id = new JPanel();
				
		p_id.setLayout(new BorderLayout());
		nameLabel = new JLabel("Name:");
		nameField = new JTextField(16);
        
        // disable Enter in the name field
        nameField.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		
		if (noSpaces) {
			// The document must be replaced before the text is set and the listener is attached.
			// Otherwise the original name would bypass the filtering document, and the listener
			// would sit on the discarded document.
			nameField.setDocument(new NoSpaceOrDotDocument());
		}
        originalName = customizedBean.getName();
        nameField.setText(originalName);
        // The listener is added after setText so that loading the original name does not run
        // validation or fire a change.
        nameField.getDocument().addDocumentListener(new NameFieldDocumentListener());
        
        p_id.add(nameLabel,"West");
		p_id.add(nameField, "Center");
		p_id.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(p_id, "North");

		// The shared constraints start in column 0 with RELATIVE rows, so each plain
		// addChildComponent call stacks a new row below the previous one.
		gbc = new GridBagConstraints();
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    
	    gbc.gridx = 0;
	    gbc.gridy = GridBagConstraints.RELATIVE;
	    
	    gbc.insets = new Insets(2, 2, 2, 2);
	    
		gbl = new GridBagLayout();
		// The bean GridBag custom panel
		childPanel = new JPanel();
	    childPanel.setLayout(gbl);
	    add(childPanel, "Center");	    	    
	}
	
	public void setSiblingBeans(List<BaseBean> siblingBeans) {
		this.siblingBeans = siblingBeans;
	}

	/**
	 * Makes life of all customizers easier. Adds one row
	 * with the given component (typically a JPanel) on 
	 * most of the width and height of the customizer pane.
	 * Sufficient for a PushButton. 2 pixels on all sides.
	 * 
	 * @param what
	 */
	public void addChildComponent(Component what) {
		// The constraints are copied at this point, so later mutation of gbc only affects
		// components added afterwards. The overloads below leave their gridx, gridy and fill
		// values in gbc for following calls.
		gbl.setConstraints(what, gbc);							
		childPanel.add(what);
	}
	
	/**
	 * Makes life of all customizers easier. Adds one row
	 * with the given component (typically a JPanel) on 
	 * most of the width and height of the customizer pane.
	 * Sufficient for a PushButton. In this incarnation
	 * the user sets gridx, gridy, etc with other fill
	 * attributes (see other variants of the method)
	 * 
	 * @param what
	 */
	public void addChildComponent(Component what, int gx, int gy, int gw, int gh) {
	    gbc.gridx = gx;
	    gbc.gridy = gy;
	    gbc.gridwidth = gw;
	    gbc.gridheight = gh;
	      
		gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.anchor = GridBagConstraints.NORTHWEST;

	    addChildComponent(what);
	}
	
	/**
	 * Makes life of all customizers easier. Adds one row
	 * with the given component (typically a JPanel) on 
	 * most of the width and height of the customizer pane.
	 * Sufficient for a PushButton. In this incarnation
	 * the user sets gridx, gridy, etc with a fill pattern.
	 * 
	 * You can choose your own fill constraint; in each filled
	 * direction the weight becomes 1000 (sort of inf)
	 * 
	 * @param what
	 */
	public void addChildComponent(Component what, int gx, int gy, int gw, int gh, int fill) {
	    gbc.gridx = gx;
	    gbc.gridy = gy;
	    gbc.gridwidth = gw;
	    gbc.gridheight = gh;
	      
	    gbc.fill = fill;
		// A weight of 1000 only in filled directions lets such components take almost all extra
		// space. For example, 1000 against 1.0 gives about 99.9% of the slack.
		gbc.weightx = (fill != GridBagConstraints.HORIZONTAL && fill != GridBagConstraints.BOTH) ? 1.0 : 1000.0;
	    gbc.weighty = (fill != GridBagConstraints.VERTICAL && fill != GridBagConstraints.BOTH) ? 1.0 : 1000.0;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	
	    addChildComponent(what);
	}
	

	/*
	 * Adds a label and a component (e.g a register listing panel) 
	 * side by side; the component goes to the right of the label
	 */
	public void addLabelAndComp(JComponent label, JComponent comp) {
		
	    GridBagLayout gb = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
		JPanel    p_label  = new JPanel();
		p_label.setLayout(gb);
		c.weightx   = 1.0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;		
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(label, c);
		p_label.add(label);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		gb.setConstraints(comp, c);
		p_label.add(comp);
		
		this.addChildComponent(p_label);
	}
	
	/**
	 * Adds some empty rigid space - useful 
	 * to make some other components vertically
	 * push up
	 */
	public void addEmptySpace() {
		// The high weighty makes this 8-pixel area absorb vertical slack, pushing earlier rows up.
		// The value stays in gbc for later additions.
		gbc.weighty = 1000.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1; 
	    addChildComponent(Box.createRigidArea(new Dimension(0, 8)));
	}
	
    // This method can be used by any class inheriting from
    // BaseBeanCustomizer. It returns the JFrame that contains the
    // given component, or null if the top container is not a JFrame.
    public JFrame getFrame(JComponent c) {
        // To get the JFrame, we need to climb the component hierarchy.
    	Container con = null;
    	Component pc = c;
    	// Walks up to the topmost ancestor. For a null argument con stays null and null is
    	// returned.
    	for (; pc != null; pc = pc.getParent()) {
    		con = (Container)pc;
    	}
    	
    	if (con instanceof JFrame) {
    		return (JFrame)con;
    	}
    	
    	return null;
    }

	public boolean isCancellable() {
		return true;
	}

    public void accept() {
    	onAccept();
    }

	public void cancel() {

		onCancel();
		
		// restore original name
		customizedBean.setName(originalName);
		// have name field fire event - and in turn the tree node
		pcs.firePropertyChange("", null, null);
	}

	/**
	 * Customizers may do something if the user accepts the changes
	 */
	protected void onAccept() {
	}

	/**
	 * Customizers may do something if the user cancels the changes
	 */
	protected void onCancel() {
	}

	public void actionPerformed(ActionEvent ae) {
		ae.getActionCommand();
	}

	public static void main(String argv[]) {
		if (argv.length != 1) {
			System.out
					.println("Usage: java com.ti.captivate.CdcBeans.BaseBeanCustomizer <tb>\n"
							+ "where  <tb> is the name of the primitive whose customizer\n"
							+ "       is to be tested.");
			return;
		}

		String className = argv[0];
		// A bare simple name is resolved inside this package, and "<name>Customizer" is expected
		// to be the customizer class for that bean.
		if (className.indexOf('.') == -1) {
			className = "com.ti.msp430.BaseBeans." + className;
		}
		try {
			BaseBean bb = (BaseBean) Class.forName(className).newInstance();
			BaseBeanCustomizer sbc = (BaseBeanCustomizer) Class.forName(
					className + "Customizer").newInstance();
			sbc.setObject(bb);
			JFrame f = new JFrame(argv[0] + "Customizer");

			// The customizer is given the bean before the dialog is created, because setObject
			// builds the name field and child panel.
			new CustomizerDialog(f, sbc, bb);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
