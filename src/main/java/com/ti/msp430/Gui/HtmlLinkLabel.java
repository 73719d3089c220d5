package com.ti.msp430.Gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Clickable, link-styled label that opens a URL in the system browser
 */
public class HtmlLinkLabel extends JLabel {

    private static final long serialVersionUID = 1L;
    private final String ltext;
    /**
     * Not final: setLink can change the target after construction.
     */
    private String link;

    /**
     * Constructor
     * @param text display text
     * @param url link to open when clicked
     */
    public HtmlLinkLabel(String text, String url) {
        ltext = text;
        // ltext is assigned first so the first rendering has text; the label starts without an
        // underline.
        showText(false);
        setLink(url);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                browse();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // underlined while the pointer is over the link
                showText(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                showText(false);
            }
        });
    }

    /**
     * Change the link target
     * @param url link to open when clicked
     */
    public void setLink(String url) {
        link = url;
        setToolTipText(url);
    }

    /**
     * Show the text in link colour
     * @param underline true to underline it
     */
    private void showText(boolean underline) {
        String ul = underline ? "<u>" + ltext + "</u>" : ltext;
        // The html prefix makes Swing render the markup; nobr keeps the link on one line.
        super.setText("<html><nobr><span style=\"color: #000099;\">" + ul + "</span></nobr></html>");
    }

    /**
     * Open the link in the system browser
     */
    private void browse() {
        if (Desktop.isDesktopSupported()) {
            try {
                // A malformed link makes new URI throw; that and any browser failure are only
                // logged, with no message to the user.
                Desktop.getDesktop().browse(new URI(link));
            } catch (Exception e) {
                Logger.getLogger(HtmlLinkLabel.class.getName()).log(Level.SEVERE, null, e);
            }
        } else {
            // Without Desktop support there is no way to open the link, so the user is told in a
            // dialog instead.
            JOptionPane.showMessageDialog(null,
                    "Java is not able to launch links on your computer.",
                    "Cannot Launch Link",
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}
