/*
 * Puts a bean customizer panel into a dialog that the constructor builds, wires and shows, and
 * then returns at once. While the dialog is open, each property change the customizer fires
 * retitles the dialog with the bean's current name, repaints the bean's wrapper and marks the
 * design modified. A customizer that is also a DcBeanWrapperListener hears the wrapper's events
 * for as long as the dialog is open. OK, Cancel and the window's close box all end in close(),
 * which removes both listeners and then disposes the window.
 */
package com.ti.msp430.BaseBeans;

import com.ti.msp430.DesignCenter.DcBeanWrapper;
import com.ti.msp430.DesignCenter.DcBeanWrapperListener;
import com.ti.msp430.DesignCenter.DesignCenter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Non-modal window around a bean customizer, with OK and (when the customizer allows it) Cancel.
 * The constructor shows it. The customizer must already have been given the bean (setObject).
 */
public class CustomizerDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final BaseBeanCustomizer customizer;
    private final BaseBean bean;
    private final DcBeanWrapper wrapper;
    private final PropertyChangeListener changeListener;

    public CustomizerDialog(JFrame owner, BaseBeanCustomizer customizer, BaseBean bean) {
        super(owner, bean.getName(), false);
        this.customizer = customizer;
        this.bean = bean;
        // Null when the bean has no view in the bean box; every later use of wrapper checks for
        // that.
        this.wrapper = DcBeanWrapper.getWrapper(bean);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(customizer, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> onOk());
        buttons.add(ok);
        // The close box follows the same choice in windowClosing, so a customizer that cannot
        // cancel is always closed through accept().
        if (customizer.isCancellable()) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> onCancel());
            buttons.add(cancel);
        }
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);

        // A change made in the customizer (e.g. a new name) shows in the bean box
        changeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The name is read from the bean on each event rather than from the event, so a
                // rename made in the customizer shows in the title at once.
                setTitle(CustomizerDialog.this.bean.getName());
                if (wrapper != null) {
                    wrapper.repaint();
                }
                if (DesignCenter.instance() != null) {
                    DesignCenter.instance().setModified(true);
                }
            }
        };
        customizer.addPropertyChangeListener(changeListener);
        // Added here and removed in close(), so a disposed dialog leaves no listener behind on the
        // wrapper.
        if (wrapper != null && customizer instanceof DcBeanWrapperListener) {
            wrapper.addDcBeanWrapperListener((DcBeanWrapperListener) customizer);
        }

        // With the default disposal turned off, the close box can only act through windowClosing
        // below, so accept() or cancel() and the listener removal still run.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (CustomizerDialog.this.customizer.isCancellable()) {
                    onCancel();
                } else {
                    onOk();
                }
            }
        });

        pack();
        if (owner != null && owner.isShowing()) {
            Rectangle r = owner.getBounds();
            // Centers the dialog on the owner; e.g. an owner at (100, 50) of 800x600 and a 300x200
            // dialog give (100 + 250, 50 + 200) = (350, 250).
            setLocation(r.x + (r.width - getWidth()) / 2, r.y + (r.height - getHeight()) / 2);
        } else {
            setLocationRelativeTo(null);
        }
        setVisible(true);
    }

    private void onOk() {
        // accept() runs while changeListener is still attached, so any property change it fires
        // still updates the title and the modified flag.
        customizer.accept();
        close();
    }

    private void onCancel() {
        customizer.cancel();
        close();
    }

    private void close() {
        customizer.removePropertyChangeListener(changeListener);
        if (wrapper != null && customizer instanceof DcBeanWrapperListener) {
            wrapper.removeDcBeanWrapperListener((DcBeanWrapperListener) customizer);
        }
        dispose();
    }
}
