package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

/**
 * Parameter name shown like a link; its tooltip is the description, and a click shows the
 * description in the help pane.
 */
public class ParamLinkLabel extends JLabel {

    private static final long serialVersionUID = 1L;
    private final String description;
    private final JEditorPane helpPane;

    /**
     * @param name parameter name; underscores are shown as spaces
     * @param description HTML description
     * @param helpPane pane the description is written into; may be null
     */
    public ParamLinkLabel(String name, String description, JEditorPane helpPane) {
        // nobr keeps the name on one line; a null name throws.
        super("<html><nobr><span style=\"color: #000099;\">" + name.replace('_', ' ') + "</span></nobr></html>");
        this.description = description;
        this.helpPane = helpPane;
        setToolTipText(description);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                invokeEditorPaneUpdate();
            }
        });
    }

    /**
     * Writes the description into the help pane through the GUI update queue.
     */
    public void invokeEditorPaneUpdate() {
        // Without a help pane, clicks only show the tooltip.
        if (helpPane == null) {
            return;
        }
        GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {

            @Override
            public synchronized void run() {
                helpPane.setText(description);
                // The caret goes to 0 so the pane shows the start of the description.
                helpPane.setCaretPosition(0);
            }
        }));
    }
}
