package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.captivate.HidEvents.TuningParamDataQueue;
import com.ti.msp430.captivate.Tuning.CommandTuningParam;
import com.ti.msp430.captivate.Tuning.TuningParam;
import com.ti.msp430.captivate.Tuning.TuningParamSetValueEvent;
import com.ti.msp430.captivate.Tuning.TuningParamSetValueEventListener;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Lays out one group of tuning parameters beside a help pane that shows the description of the
 * parameter last clicked. While active, the parameters receive the board's replies, and in tuning
 * mode every changed value is written to the board.
 */
public class TuningPanel extends JPanel implements TuningParamSetValueEventListener {

    private static final long serialVersionUID = 1L;

    // the group's parameters, by display order, then name
    private final ArrayList<TuningParam> params;
    private final JPanel paramsPanel;
    private final JEditorPane helpPane;
    private boolean active = false;
    private boolean tuningMode = false;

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
            if (type == HyperlinkEvent.EventType.ACTIVATED) {
                // Open the link in the system browser
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        // A failed launch is only logged, including a link without a URL, whose
                        // exception is caught here.
                        desktop.browse(url.toURI());
                    } catch (Exception e) {
                        Logger.getLogger(TuningPanel.class.getName()).log(Level.SEVERE, null, e);
                    }
                } else {
                    // A null parent centres the message on the screen.
                    JOptionPane.showMessageDialog(null,
                            "Java is not able to launch links on your computer.",
                            "Cannot Launch Link",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    /**
     * @param tuningParams one group of parameters, keyed by name
     */
    public TuningPanel(TreeMap<String, TuningParam> tuningParams) {
        super(new BorderLayout());

        // The sort is stable, so parameters of equal display order keep their name order.
        params = new ArrayList<TuningParam>(tuningParams.values());
        Collections.sort(params, new Comparator<TuningParam>() {

            @Override
            public int compare(TuningParam a, TuningParam b) {
                // Integer.compare orders by display order without the overflow a subtraction could
                // give.
                return Integer.compare(a.getDisplayOrder(), b.getDisplayOrder());
            }
        });

        helpPane = new JEditorPane();
        helpPane.setBorder(BorderFactory.createTitledBorder("Description"));
        helpPane.setEditorKit(new HTMLEditorKit());
        helpPane.setEditable(false);
        helpPane.addHyperlinkListener(new ActivatedHyperlinkListener(helpPane));

        paramsPanel = new JPanel();
        paramsPanel.setLayout(new BoxLayout(paramsPanel, BoxLayout.Y_AXIS));
        for (TuningParam param : params) {
            // The name labels are made by initAll, so the help pane goes in first. false keeps
            // the current values.
            param.setHelpPane(helpPane);
            param.initAll(false);
        }
        addDisplayedParams();

        // keeps the rows at the top of the scroll pane
        JPanel rowsPanel = new JPanel(new BorderLayout());
        rowsPanel.add(paramsPanel, BorderLayout.PAGE_START);
        JScrollPane paramsScroll = new JScrollPane(rowsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JScrollPane helpScroll = new JScrollPane(helpPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paramsScroll, helpScroll);
        // Extra width is shared equally between the parameters and the help pane.
        splitPane.setResizeWeight(0.5);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Shows the panels of the parameters that are displayable in the current mode.
     */
    private void addDisplayedParams() {
        // Cleared first so repeated calls never show a parameter panel twice.
        paramsPanel.removeAll();
        for (TuningParam param : params) {
            if (param.isParamDisplayable()) {
                paramsPanel.add(param.getPanel());
            }
        }
        // revalidate and repaint are needed because children of an already shown panel changed.
        paramsPanel.revalidate();
        paramsPanel.repaint();
    }

    /**
     * Lets the parameters receive the board's replies. In tuning mode the command buttons are
     * enabled, changed values are written to the board, and the current values are read from it.
     * A second call with the same mode does nothing.
     */
    public void activate(boolean tuningMode) {
        // Calling with the other mode while active runs the whole setup again.
        if (active && this.tuningMode == tuningMode) {
            return;
        }
        active = true;
        this.tuningMode = tuningMode;

        // advanced mode or the sensor's cap mode may have changed
        addDisplayedParams();
        for (TuningParam param : params) {
            // Registered on every activation; deactivate removes the same listeners.
            TuningParamDataQueue.addListener(param);
            param.addTuningParamSetValueEventListener(this);
            if (param instanceof CommandTuningParam) {
                ((CommandTuningParam) param).setEnabled(tuningMode);
            }
        }
        // Values are read only after every parameter is listening, so the board's replies reach
        // them.
        if (tuningMode) {
            for (TuningParam param : params) {
                // a command has no value to read
                if (!(param instanceof CommandTuningParam)) {
                    param.readValue();
                }
            }
        }
    }

    /**
     * Stops the board's replies and the writing of changed values.
     */
    public void deactivate() {
        for (TuningParam param : params) {
            TuningParamDataQueue.removeListener(param);
            param.removeTuningSetValueEventListener(this);
        }
        // tuningMode keeps its value, but no writes happen because this panel no longer listens.
        active = false;
    }

    /**
     * Writes a changed value to the board in tuning mode.
     */
    @Override
    public void tuningParamSetValueEvent(TuningParamSetValueEvent evt) {
        // Outside tuning mode a changed value stays local and is not written.
        if (tuningMode) {
            evt.tuningParam.writeValue();
        }
    }
}
