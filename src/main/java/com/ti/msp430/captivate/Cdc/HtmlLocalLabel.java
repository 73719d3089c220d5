package com.ti.msp430.captivate.Cdc;

import com.ti.msp430.Gui.HtmlLocal;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class implements a clickable phrase that will launch an HTML page on the local file system
 * @note add this to a JFrame
 *
 */
public class HtmlLocalLabel extends JLabel {

    private static final long serialVersionUID = 1L;
    private String ltext;
    private Frame masterFrame;
    private File dispFile;
    private Dimension prefSize;

    // ----------------------------------------------------
    // Inner class for watching hyperlink clicks
    // ----------------------------------------------------
    class ActivatedHyperlinkListener implements HyperlinkListener {

        JEditorPane editorPane;

        public ActivatedHyperlinkListener(JEditorPane editorPane) {
            this.editorPane = editorPane;
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent hle) {

            HyperlinkEvent.EventType type = hle.getEventType();
            final URL url = hle.getURL();
            if (type == HyperlinkEvent.EventType.ENTERED) {
            } else if (type == HyperlinkEvent.EventType.ACTIVATED) {
                // Open the link in the system browser
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        // Activated links open in the system browser, not in this pane; a url that
                        // cannot form a URI throws, and that error is only logged.
                        desktop.browse(url.toURI());
                    } catch (Exception e) {
                        Logger.getLogger(HtmlLocalLabel.class.getName()).log(Level.SEVERE, null, e);
                    }
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Java is not able to launch links on your computer.",
                            "Cannot Launch Link",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    /**
     * Constructor
     * @param text display text
     * @param parent parent frame
     * @param file file to launch in a Java frame
     */
    public HtmlLocalLabel(String text, Frame parent, File file) {

        ltext = text;
        masterFrame = parent;
        dispFile = file;
        prefSize = new Dimension(700, 700);
        setup();
    }

    /**
     * Set the size of the popup
     * @param s popup size
     */
    @Override
    public void setSize(Dimension s) {
        // Overrides Component.setSize only to record the popup's preferred size; the label's own
        // bounds are left unchanged.
        prefSize = s;
    }

    /**
     * Handle GUI setup
     */
    public void setup() {

        // Setup the label
        setText(false);
        // setText(false) here is this class's overload and draws the text without an underline.
        setToolTipText(dispFile.getAbsolutePath());
        setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
        // MouseListener for opening html file
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                open(dispFile);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Underlined while the pointer is over the label, like a normal link hover.
                setText(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setText(false);
            }
        });
    }

    /**
     * Set the text style
     * @param u true to set the text underlined
     */
    public void setText(boolean u) {

        String ul;
        if (u) {
            ul = "<u>" + ltext + "</u>";
        } else {
            ul = ltext;
        }
        // nobr stops the label from wrapping, and the html wrapper lets JLabel apply the inline
        // color and underline.
        super.setText("<html><nobr><span style=\"color: #000099;\">" + ul + "</span></nobr></html>");
    }

    /**
     * Display the HTML file
     * @param file file to display
     */
    private void open(File file) {

        // Create an editorpane to display the html page
        final JEditorPane epane = new JEditorPane();
        epane.setEditorKit(new HTMLEditorKit());
        epane.setEditable(false);
        epane.addHyperlinkListener(new ActivatedHyperlinkListener(epane));
        // Tranfer the proper path of the embedded data
        String data = HtmlLocal.processFile(file);
		// Embedded paths are rewritten relative to the sensor directory, so images and links
		// resolve no matter where the HTML file is.
		data = HtmlLocal.updateEmbeddedPaths(data,new File(CdcDesignCenter.cdcinstance().getSensorDir()).getAbsolutePath());
        // Pump it in
        epane.setText(data);
        // Moving the caret to 0 scrolls back to the top after setText.
        epane.setCaretPosition(0);

        // Add the editorPane to a ScrollPane
        final JScrollPane scrPane = new JScrollPane(epane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrPane.setPreferredSize(prefSize);

        // Initialize a new JDialog to hold the ScrollPane
		//    this will display a resizable version of the scroll pane
        //    Set the name of the window to be the name of the html file
        final JDialog frame = new JDialog(masterFrame, file.getAbsolutePath(), true);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(scrPane, BorderLayout.CENTER);
        frame.setResizable(true);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    //
    // Main - only for testing
    //
    public static void main(String[] args) {

        JFrame ct = new JFrame();
        ct.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        ct.setSize(400, 100);
        Container c = ct.getContentPane();
        c.setLayout(new GridBagLayout());
        JLabel label = new JLabel("Click ");
        c.add(label);
        c.add(new HtmlLocalLabel("this", ct, new File("C:/GitRepos/msp_app_captivate/DesignCenter/SensorConfig/Communications.html")));
        ct.setVisible(true);
    }
}
