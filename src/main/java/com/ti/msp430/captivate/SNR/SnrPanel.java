/*
 * Measures the signal-to-noise ratio of one capacitive sensing element and shows the result in a
 * Swing panel. Pressing the button runs snrRestart, which saves four device tuning parameters,
 * overrides them and sets the state to TOUCH_DATA. elementDataEvent passes samples from the
 * selected element to snrAddSample, which records touched samples until the sample size is
 * reached. A dialog then moves the run to UNTOUCH_DATA, and after the same number of untouched
 * samples snrCalc computes signal, noise, threshold, margins, SNR and advice, restores the
 * parameters and closes any CSV export. snrState, sampleCount, the two sample lists and the
 * saved-parameter fields are the state shared by these steps.
 */
package com.ti.msp430.captivate.SNR;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.Gui.ColorMap;
import com.ti.msp430.Gui.GuiUpdateEvent;
import com.ti.msp430.Gui.GuiUpdateQueue;
import com.ti.msp430.Gui.HtmlLocal;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.CdcBeans.Sensor.CapMode;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataEventListener;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Listens to its own button for the start of a run and to element data events for samples;
 * elementDataUpdate only requests a repaint.
 */
public class SnrPanel extends JPanel implements ActionListener, ElementDataEventListener{

	private static final long serialVersionUID = 1L;
	/**
	 * snrAddSample records samples only in TOUCH_DATA and UNTOUCH_DATA; the other states make it
	 * ignore input, and COMPLETE also signals a failed CSV open back to snrRestart.
	 */
	private enum	SnrState  {START, TOUCH_DATA, UNTOUCH_DATA, CALC, COMPLETE};
	/**
	 * Chosen in snrCalc from the noise margin; NONE shows a blank white advice field before any
	 * run has finished.
	 */
	private enum SnrAdvice {NONE, GOOD, CHAR_REQ, POOR};

	/**
	 * Device parameter values taken before a run, so they can be written back afterwards; -1 means
	 * nothing is saved, and resetTuningParams sets all four back to -1.
	 */
	private int inactivityTimeoutSave = -1;
	private int countFilterEnableSave = -1;
	private int runtimeRecalibrationEnableSave = -1;
	private int sensorTimeoutThresholdSave = -1;

	/**
	 * Set by initElementData to the sensor of the last channel listed; elementDataEvent accepts
	 * samples only from elements of this sensor, and the parameter save, restore and SNR formulas
	 * all read it.
	 */
	private Sensor sensor;
	private boolean activeState = false;
	/**
	 * Taken when a run starts and written as the TestID column of every CSV row, so all rows from
	 * one run share it.
	 */
	private long startTimeStamp;
	/**
	 * Counts samples in the current phase; it is reset to 0 when the untouched phase begins and
	 * again when the run ends.
	 */
	private int sampleCount;
	/**
	 * Null whenever no export is in progress; snrAddSample writes a row only when it is non-null.
	 */
	private BufferedWriter snrDataStream = null;
	/**
	 * Built once from the project path when the panel is created, so a later project change does
	 * not move the file.
	 */
	private String csvPath = CdcDesignCenter.instance().getProjectPath() + File.separator + "snrData.csv";

	/**
	 * One touched sample: the raw count, its long-term average and the signal in percent derived
	 * from both.
	 */
	class TouchedData {
		public int count;
		public int lta;
		public float signal = 0;
	}

	/**
	 * One untouched sample; noise uses the same formula as the touched signal, and threshold is
	 * the detection threshold turned into the same percent scale.
	 */
	class UnTouchedData {
		public int count;
		public int lta;
		public float noise = 0;
		public float threshold = 0;
	}

	/**
	 * Output of snrCalc in percent, except snr, which is the plain ratio of signal to noise.
	 */
	class Results {
		public float signal = 0;
		public float noise = 0;
		public float threshold = 0;
		public float marginIn = 0;
		public float marginOut = 0;
		public float snr = 0;
		public SnrAdvice advice = SnrAdvice.NONE;
	}

	private SnrState snrState = SnrState.START;
	private ArrayList<Element> elements;
	private Results results = new Results();
	private ArrayList<TouchedData> touchSamples;
	private ArrayList<UnTouchedData> unTouchSamples;
	/**
	 * Read from the sensor's Conversion_Gain parameter at each run start and stored as a float, so
	 * the count formulas divide in floating point.
	 */
	private float conversionGain;
	/**
	 * Read once when the panel is built; runs started later use this value even if the
	 * controller's step size changes.
	 */
	private int stepSize = Controller.instance().getTouchStepSize();

	//GUI Components
	private final JEditorPane helpPane;
	private final JPanel leftPanel;
	private final JPanel topPanel;
	private final JButton goButton;
	private final JSlider progressSlider;
	private final JComboBox elemComboBox;
	private final JRadioButton touchButton;
	private final JRadioButton proxButton;
	private final JCheckBox filterEnabled;
	private final JCheckBox autoExport;
	private final JCheckBox appendOverwrite;
	private final JSpinner sampleSize;
	private final JTextField signalResult;
	private final JTextField noiseResult;
	private final JTextField thresholdResult;
	private final JTextField marginInResult;
	private final JTextField marginOutResult;
	private final JTextField snrResult;
	private final JTextField adviceResult;

	/**
	 * Builds the options, results, button, progress and help areas, then fills the element list
	 * and loads the help page; the element list comes last because it needs elemComboBox.
	 */
	public SnrPanel(Collection<Channel> displayChannels) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		topPanel = new JPanel();
		add(topPanel, BorderLayout.CENTER);

		//Left Panel
		leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

		//Options Panel
		JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		leftPanel.add(optionsPanel);

			//Left Options Column
			JPanel optionsColumn1 = new JPanel();
			optionsColumn1.setLayout(new BoxLayout(optionsColumn1, BoxLayout.Y_AXIS));
			optionsPanel.add(optionsColumn1);

			optionsPanel.add(Box.createHorizontalGlue());

			//Right Options Column
			JPanel optionsColumn2 = new JPanel();
			optionsColumn2.setLayout(new BoxLayout(optionsColumn2, BoxLayout.Y_AXIS));
			optionsPanel.add(optionsColumn2);

			//Filtering
			JPanel filterPanel = new JPanel();
			filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
			optionsColumn1.add(filterPanel);
			filterPanel.add( new JLabel("Filtering Enabled") );
			filterPanel.setToolTipText("When checked, the Filter Count Beta settings are applied.");
			filterEnabled = new JCheckBox();
			filterEnabled.setSelected(false);
			filterPanel.add(Box.createHorizontalGlue());
			filterPanel.add(filterEnabled);

			//Sample Size
			JPanel samplePanel = new JPanel();
			samplePanel.setLayout(new BoxLayout(samplePanel, BoxLayout.X_AXIS));
			optionsColumn1.add(samplePanel);
			samplePanel.add( new JLabel("Sample Size") );
			samplePanel.setToolTipText("Number of samples to take for the touch and untouched states");
			// Default 1000 samples per phase, allowed from 1 to 8000 in steps of 1.
			SpinnerNumberModel sampleSizeModel = new SpinnerNumberModel(1000, 1, 8000, 1);
			sampleSize = new JSpinner(sampleSizeModel);
			sampleSize.setMaximumSize(new Dimension(20, 30));
			samplePanel.add(Box.createHorizontalGlue());
			samplePanel.add(sampleSize);

			//Measure
			JPanel measurePanel = new JPanel();
			measurePanel.setLayout(new BoxLayout(measurePanel, BoxLayout.X_AXIS));
			optionsColumn1.add(measurePanel);
			measurePanel.add(new JLabel("Measure:"));
			measurePanel.setToolTipText("Measure Touch or Proximity");
			measurePanel.add(Box.createHorizontalGlue());

			ButtonGroup touchProxGroup = new ButtonGroup();
			touchButton = new JRadioButton("Touch");
			touchButton.setSelected(true);
			measurePanel.add(touchButton);
			touchProxGroup.add(touchButton);

			proxButton = new JRadioButton("Prox");
			measurePanel.add(proxButton);
			touchProxGroup.add(proxButton);

			//Element
			JPanel elemPanel = new JPanel();
			elemPanel.setLayout(new BoxLayout(elemPanel, BoxLayout.X_AXIS));
			optionsColumn1.add(elemPanel);

			elemPanel.add( new JLabel("Element") );
			elemPanel.setToolTipText("Select element to measure");
			elemComboBox = new JComboBox();
			elemComboBox.setMaximumSize(new Dimension(20, 30));
			elemPanel.add(Box.createHorizontalGlue());
			elemPanel.add(elemComboBox);

			//File Export
			JPanel exportPanel = new JPanel();
			exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.X_AXIS));
			optionsColumn2.add(exportPanel);
			exportPanel.add( new JLabel("Export to CSV") );
			exportPanel.setToolTipText("Save measurement data to "+csvPath);
			autoExport = new JCheckBox();
			autoExport.setSelected(false);
			exportPanel.add(Box.createHorizontalGlue());
			exportPanel.add(autoExport);

			//CSV Overwrite
			JPanel overwritePanel = new JPanel();
			overwritePanel.setLayout(new BoxLayout(overwritePanel, BoxLayout.X_AXIS));
			optionsColumn2.add(overwritePanel);
			overwritePanel.add( new JLabel("Overwrite CSV") );
			overwritePanel.setToolTipText("Overwrite or append data in "+csvPath);
			appendOverwrite = new JCheckBox();
			appendOverwrite.setSelected(false);
			overwritePanel.add(Box.createHorizontalGlue());
			overwritePanel.add(appendOverwrite);

		//Results Panel
		JPanel resultsPanel = new JPanel();
		resultsPanel.setBorder(BorderFactory.createTitledBorder("Results"));
		resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.X_AXIS));
		leftPanel.add(resultsPanel);

			//Left Results Column
			JPanel resultsColumn1 = new JPanel();
			resultsColumn1.setLayout(new BoxLayout(resultsColumn1, BoxLayout.Y_AXIS));
			resultsPanel.add(resultsColumn1);

			resultsPanel.add(Box.createHorizontalGlue());

			//Right Results Column
			JPanel resultsColumn2 = new JPanel();
			resultsColumn2.setLayout(new BoxLayout(resultsColumn2, BoxLayout.Y_AXIS));
			resultsPanel.add(resultsColumn2);

			//Signal
			JPanel signalPanel = new JPanel();
			signalPanel.setLayout(new BoxLayout(signalPanel, BoxLayout.X_AXIS));
			resultsColumn1.add(signalPanel);
			signalPanel.add( new JLabel("Signal") );
			signalPanel.setToolTipText("Signal");
			signalResult = new JTextField();
			signalResult.setEditable(false);
			signalResult.setMaximumSize(new Dimension(20, 30));
			signalPanel.add(Box.createHorizontalGlue());
			signalPanel.add(signalResult);

			//Noise
			JPanel noisePanel = new JPanel();
			noisePanel.setLayout(new BoxLayout(noisePanel, BoxLayout.X_AXIS));
			resultsColumn1.add(noisePanel);
			noisePanel.add( new JLabel("Noise") );
			noiseResult = new JTextField();
			noiseResult.setEditable(false);
			noiseResult.setMaximumSize(new Dimension(20, 30));
			noisePanel.add(Box.createHorizontalGlue());
			noisePanel.add(noiseResult);

			//Threshold
			JPanel thresholdPanel = new JPanel();
			thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.X_AXIS));
			resultsColumn1.add(thresholdPanel);
			thresholdPanel.add( new JLabel("Threshold") );
			thresholdPanel.setToolTipText("Detection threshold (sensitivity)");
			thresholdResult = new JTextField();
			thresholdResult.setEditable(false);
			thresholdResult.setMaximumSize(new Dimension(20, 30));
			thresholdPanel.add(Box.createHorizontalGlue());
			thresholdPanel.add(thresholdResult);

			//Margin In
			JPanel marginInPanel = new JPanel();
			marginInPanel.setLayout(new BoxLayout(marginInPanel, BoxLayout.X_AXIS));
			resultsColumn1.add(marginInPanel);
			marginInPanel.add( new JLabel("Margin In") );
			marginInPanel.setToolTipText("False touch detection margin");
			marginInResult = new JTextField();
			marginInResult.setEditable(false);
			marginInResult.setMaximumSize(new Dimension(20, 30));
			marginInPanel.add(Box.createHorizontalGlue());
			marginInPanel.add(marginInResult);

			//Margin Out
			JPanel marginOutPanel = new JPanel();
			marginOutPanel.setLayout(new BoxLayout(marginOutPanel, BoxLayout.X_AXIS));
			resultsColumn1.add(marginOutPanel);
			marginOutPanel.add( new JLabel("Margin Out") );
			marginOutPanel.setToolTipText("Touch detection margin");
			marginOutResult = new JTextField();
			marginOutResult.setEditable(false);
			marginOutResult.setMaximumSize(new Dimension(20, 30));
			marginOutPanel.add(Box.createHorizontalGlue());
			marginOutPanel.add(marginOutResult);

			//Signal-to-Noise Ratio (SNR)
			JPanel snrPanel = new JPanel();
			snrPanel.setLayout(new BoxLayout(snrPanel, BoxLayout.X_AXIS));
			resultsColumn2.add(snrPanel);
			snrPanel.add( new JLabel("SNR") );
			snrPanel.setToolTipText("Signal-to-noise ratio");
			snrResult = new JTextField();
			snrResult.setEditable(false);
			snrResult.setMaximumSize(new Dimension(20, 30));
			snrPanel.add(Box.createHorizontalGlue());
			snrPanel.add(snrResult);

			//Advice
			JPanel advicePanel = new JPanel();
			advicePanel.setLayout(new BoxLayout(advicePanel, BoxLayout.X_AXIS));
			resultsColumn2.add(advicePanel);
			advicePanel.add( new JLabel("Advice") );
			advicePanel.setToolTipText("Analysis Findings");
			adviceResult = new JTextField();
			adviceResult.setEditable(false);
			adviceResult.setMaximumSize(new Dimension(20, 30));
			advicePanel.add(Box.createHorizontalGlue());
			advicePanel.add(adviceResult);

		// Shows the zeroed Results before any run; the result text fields it writes are all
		// created above.
		setResultFields();

		//Button Panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		leftPanel.add(buttonPanel);

		//Go
		goButton = new JButton("Measure SNR");
		goButton.addActionListener(this);
		goButton.setToolTipText("Start SNR measurement for selected element");
		buttonPanel.add(goButton, BorderLayout.CENTER);

		//Progress Bar
		Integer maxSampleSize = (Integer)sampleSize.getValue();
		// Horizontal slider from 0 to the sample size; with its mouse handlers emptied it only
		// displays progress and cannot be dragged.
		progressSlider = new JSlider( 0,0,maxSampleSize,0)
		{
			private static final long serialVersionUID = 1L;
			//disable user input.
			@Override
			protected void    processMouseMotionEvent(MouseEvent e) {};
			@Override
			protected void    processMouseEvent(MouseEvent e)  {};
		};
		JPanel progressPanel = new JPanel();
		progressPanel.add(progressSlider, BorderLayout.CENTER);
		leftPanel.add(progressPanel);

		//Help Panel
		helpPane = new JEditorPane();
		helpPane.setBorder(BorderFactory.createTitledBorder("Instructions"));
		helpPane.setEditorKit(new HTMLEditorKit());
		helpPane.setEditable(false);
		ActivatedHyperlinkListener hyperlistener = new ActivatedHyperlinkListener(helpPane);
		helpPane.addHyperlinkListener(hyperlistener);

		//Scroll Pane
		JScrollPane leftPane = new JScrollPane(leftPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
											   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JScrollPane htmlPanel = new JScrollPane(helpPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		Dimension hMin = new Dimension(200,280);
		Dimension hPref = new Dimension(400,380);
		htmlPanel.setMinimumSize(hMin);
		htmlPanel.setPreferredSize(hPref);
		leftPane.setMinimumSize(hMin);
		leftPane.setPreferredSize(hPref);

		//Split Pane
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, htmlPanel);
		// Gives both sides half of any extra width when the split pane is resized.
		splitPane.setResizeWeight(0.5);
		topPanel.add(splitPane, BorderLayout.CENTER);

		initElementData(displayChannels);
		showHelp(getHelpHtml());
	}


	/**
	 * Rebuilds the element list from scratch; an empty collection leaves the combo box empty and
	 * keeps the previous sensor.
	 */
	public void initElementData(Collection<Channel> displayChannels) {
		elemComboBox.removeAllItems();
		elements = new ArrayList<Element>();
		for (Channel channel: displayChannels) {
			sensor = channel.getElement().getSensor();
			Element element = channel.getElement();
			elements.add(element);
			elemComboBox.addItem(element.getName());
		}
		// Selects the first element so a sample can be matched against a selected name as soon as
		// a run starts.
		if (elements.size() > 0) {
			elemComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Refreshes the element list and layout, then queues a repaint through GuiUpdate.
	 */
	public void initDisplay(Collection<Channel> displayChannels) {
		initElementData(displayChannels);
		validate();
		GuiUpdate();
	}

	/**
	 * Percent values use two decimals and the SNR one; a nonzero signal over zero noise gives an
	 * infinite ratio, which is shown as a dash.
	 */
	private void setResultFields()
	{
		signalResult.setText(String.format("%.2f", results.signal)+"%");
		noiseResult.setText(String.format("%.2f", results.noise)+"%");
		thresholdResult.setText(String.format("%.2f", results.threshold)+"%");
		marginInResult.setText(String.format("%.2f", results.marginIn)+"%");
		marginOutResult.setText(String.format("%.2f", results.marginOut)+"%");
		if (Float.isInfinite(results.snr))
			snrResult.setText("-");
		else
			snrResult.setText(String.format("%.1f", results.snr));

		// Each advice value sets both the text and the background colour; NONE falls to the
		// default branch and clears the field.
		switch (results.advice)
		{
			case GOOD:
				adviceResult.setText("GOOD");
				adviceResult.setBackground(ColorMap.lightgreen);
				break;
			case CHAR_REQ:
				adviceResult.setText("CHARACTERIZATION ADVISED");
				adviceResult.setBackground(ColorMap.goldenrod);
				break;
			case POOR:
				adviceResult.setText("POOR");
				adviceResult.setBackground(ColorMap.red);
				break;
			default:
				adviceResult.setText("    ");
				adviceResult.setBackground(ColorMap.white);
				break;
		}
		validate();
	}

	/**
	 * Locates SNR.html in the sensor directory and hands its processed text and its folder path to
	 * HtmlLocal; backslashes in the folder are turned into forward slashes first.
	 */
	public String getHelpHtml()
	{
		String hPath = (CdcDesignCenter.cdcinstance().getSensorDir() + "/SNR.html");
		if( hPath != null)
		{
			File htmlPath = new File(hPath);
			// The regex "\\\\" matches one backslash, so a Windows path such as C:\a\b becomes
			// C:/a/b.
			String targetHtmlDir = htmlPath.getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
			String initHtmlDoc = HtmlLocal.processFile(htmlPath);
			return HtmlLocal.updateEmbeddedPaths(initHtmlDoc, targetHtmlDir);
		}
		return (null);
	}

	/**
	 * Queues the update through GuiUpdateQueue instead of changing the pane directly; the caret is
	 * moved to 0 so the page opens at its top.
	 */
	public void showHelp(final String fStr)
	{
		GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
			@Override
			public synchronized void run()
			{
				SnrPanel.this.helpPane.setText(fStr);
				SnrPanel.this.helpPane.setCaretPosition(0);
				SnrPanel.this.GuiUpdate();
			}}));
	}

	/**
	 * Only enables or disables the start button; a run already in progress is not affected.
	 */
	public void activate(boolean active)
	{
		activeState = active;
		goButton.setEnabled(activeState);
	}

	public void deactivate()
	{
		//Disable and reset all settings
		activeState = false;
		// Ends a run in progress: parameters are restored only when a run saved them; -1 means
		// nothing is pending.
		if (inactivityTimeoutSave != -1)
		{
			resetTuningParams();
			closeCsvFile();
			snrState = SnrState.START;
			setInputEnabled(true);
			results = new Results();
			setResultFields();
		}
		goButton.setEnabled(false);
	}

	/**
	 * The checkbox means overwrite, so append is its inverse; a missing file is always created
	 * fresh, so the header is written exactly when the file is new or overwritten.
	 */
	private void openCsvFile()
	{
		boolean appendData = !appendOverwrite.isSelected();
		File csvFile = new File(csvPath);
		if (!csvFile.exists())
		{
			appendData = false;
		}
		try {
			// FileWriter with append false truncates an existing file before the header goes in.
			snrDataStream = new BufferedWriter(new FileWriter(csvPath, appendData));
			if (!appendData)
			{
				snrDataStream.write("TestID,Sample,Sensor,Element,Count,LTA,S,N,Th,Touch,Prox,Filtering Enabled");
				snrDataStream.newLine();
				snrDataStream.flush();
			}
		}
		catch (Exception ex)
		{
			StaticInfo.error(ex.getMessage());
			snrDataStream = null;
			setInputEnabled(true);
			snrState = SnrState.COMPLETE;
		}
	}

	/**
	 * Does nothing when no file is open, so it is called on every exit path without checks; a
	 * close error is logged and leaves the field set.
	 */
	private void closeCsvFile()
	{
		if (snrDataStream != null)
		{
			try {
				snrDataStream.flush();
				snrDataStream.close();
				snrDataStream = null;
			} catch (IOException ex) {
				Logger.getLogger(SnrPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Saves each parameter's current value before writing the override, so resetTuningParams can
	 * restore all four; the same sensor is used here and in the restore.
	 */
	private void updateTuningParams()
	{
		TuningParam param = Controller.instance().getParameter("Inactivity_Timeout");
		inactivityTimeoutSave = param.getCurrVal();
		param.setCurrVal(8000);
		param.writeValue();

		param = sensor.getParameter("Count_Filter_Enable");
		countFilterEnableSave = param.getCurrVal();
		// Filtering on the device follows the panel checkbox for the length of the run.
		param.setCurrVal(filterEnabled.isSelected() ? 1 : 0);
		param.writeValue();

		param = sensor.getParameter("Runtime_Recalibration_Enable");
		runtimeRecalibrationEnableSave = param.getCurrVal();
		param.setCurrVal(0);
		param.writeValue();

		param = sensor.getParameter("Sensor_Timeout_Threshold");
		sensorTimeoutThresholdSave = param.getCurrVal();
		param.setCurrVal(65535);
		param.writeValue();
	}

	/**
	 * Restores the values saved by updateTuningParams and marks them as no longer saved; it relies
	 * on updateTuningParams having run earlier in the same run.
	 */
	private void resetTuningParams()
	{
		TuningParam param = Controller.instance().getParameter("Inactivity_Timeout");
		param.setCurrVal(inactivityTimeoutSave);
		param.writeValue();

		param = sensor.getParameter("Count_Filter_Enable");
		param.setCurrVal(countFilterEnableSave);
		param.writeValue();

		param = sensor.getParameter("Runtime_Recalibration_Enable");
		param.setCurrVal(runtimeRecalibrationEnableSave);
		param.writeValue();

		param = sensor.getParameter("Sensor_Timeout_Threshold");
		param.setCurrVal(sensorTimeoutThresholdSave);
		param.writeValue();
		inactivityTimeoutSave = -1;
		countFilterEnableSave = -1;
		runtimeRecalibrationEnableSave = -1;
		sensorTimeoutThresholdSave = -1;
	}

	/**
	 * Locks every option during a run, so the sample size, selected element and touch/prox mode
	 * that snrAddSample reads on each sample stay fixed.
	 */
	private void setInputEnabled(boolean enabled)
	{
		goButton.setEnabled(enabled);
		filterEnabled.setEnabled(enabled);
		autoExport.setEnabled(enabled);
		appendOverwrite.setEnabled(enabled);
		sampleSize.setEnabled(enabled);
		elemComboBox.setEnabled(enabled);
		touchButton.setEnabled(enabled);
		proxButton.setEnabled(enabled);
	}

	/**
	 * Order matters: the state is set to START first so incoming events are ignored while the
	 * dialog is open. TOUCH_DATA is set only after the buffers and counters are ready. Cancel
	 * (index 1) or closing the dialog leaves the device parameters untouched.
	 */
	private void snrRestart()
	{
		StaticInfo.debug("SNR calculation start", 0);
		snrState = SnrState.START;
		Object[] options = {"OK", "Cancel"};
		int n = JOptionPane.showOptionDialog(CdcDesignCenter.instance().getFrame(),
				"Touch the element under test. Press OK and continue pressing the element.\n" +
				"Press Cancel to abort SNR calculation",
				null,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
				null, options, options[0]);
		if (n != 0) {
			StaticInfo.debug("SNR calculation aborted", 0);
			return;
		}
		// Inputs are locked before the CSV open so that its failure path can unlock them again.
		setInputEnabled(false);
		if (autoExport.isSelected())
			openCsvFile();
		// A CSV file that cannot be opened ends the run before any parameter is changed.
		if (snrState == SnrState.COMPLETE)
			return;

		updateTuningParams();
		// The spinner returns an Integer because its model was built from int values, which makes
		// this cast hold.
		Integer maxSampleSize = (Integer)sampleSize.getValue();
		progressSlider.setMaximum(maxSampleSize);
		progressSlider.setValue(0);

		results = new Results();
		touchSamples = new ArrayList<TouchedData>();
		unTouchSamples = new ArrayList<UnTouchedData>();
		sampleCount = 0;

		startTimeStamp = System.currentTimeMillis();
		// conversionGain is read before TOUCH_DATA is set, so the first sample already sees it.
		conversionGain = sensor.getParameter("Conversion_Gain").getCurrVal();
		snrState = SnrState.TOUCH_DATA;
	}

	/**
	 * Averages the touched signal and threshold, takes the worst untouched noise and the weakest
	 * touched signal, then derives the margins, SNR and advice. The signs depend on cap mode: in
	 * mutual mode a touch raises the count above lta, so the percent values are negative and the
	 * comparisons are mirrored.
	 */
	private void snrCalc()
	{
		float max = 0;

		// max follows the weakest touch: the largest of the negative signals in mutual mode, or
		// the smallest of the positive signals otherwise.
		if (sensor.getCapMode() == CapMode.MUTUAL)
		{
			results.noise = 0;
			max = Integer.MIN_VALUE;
		}
		else
		{
			results.noise = 0;
			max = Integer.MAX_VALUE;
		}

		float totalSignal = 0;
		//Compute signal as avg
		for (TouchedData data: touchSamples)
		{
			totalSignal += data.signal;
			if (sensor.getCapMode() == CapMode.MUTUAL)
			{
				max = Math.max(max, data.signal);
			}
			else
			{
				max = Math.min(max, data.signal);
			}
		}
		// An empty sample list makes this 0/0, giving NaN, not an exception. The sample size
		// spinner starts at 1, so snrCalc always has samples of both kinds.
		results.signal = totalSignal/touchSamples.size();

		//Compute noise as max, threshold as avg
		float totalThreshold = 0;
		for (UnTouchedData data: unTouchSamples)
		{
			totalThreshold += data.threshold;
			if (sensor.getCapMode() == CapMode.MUTUAL)
			{
				// Noise starts at 0, so in mutual mode it is the most negative untouched value and
				// never above 0; in self mode it is the largest value and never below 0.
				results.noise = Math.min(results.noise, data.noise);
			}
			else
			{
				results.noise = Math.max(results.noise, data.noise);
			}
		}
		results.threshold = totalThreshold/unTouchSamples.size();

		//Calculate MarginIn, MarginOut and SNR
		if (sensor.getCapMode() == CapMode.MUTUAL)
		{
			// Mutual example: threshold -1.43 and noise -0.30 give marginIn 1.13; noise beyond the
			// threshold leaves marginIn at 0.
			if (results.threshold < results.noise) {
				results.marginIn = results.noise - results.threshold;
			} else {
				results.marginIn = 0;
			}
			if (max < results.threshold) {
				results.marginOut = results.threshold - max;
			}
			else {
				results.marginOut = 0;
			}
		}
		else
		{
			// Self example: threshold 1.43 and noise 0.30 give marginIn 1.13; a weakest touch of
			// 1.11 does not exceed 1.43, so marginOut is 0.
			if (results.threshold > results.noise) {
				results.marginIn = results.threshold - results.noise;
			} else {
				results.marginIn = 0;
			}
			if (max > results.threshold) {
				results.marginOut = max - results.threshold;
			}
			else {
				results.marginOut = 0;
			}
		}
		// In mutual mode both values are negative, so the ratio is positive; with noise 0 the
		// ratio becomes infinite.
		results.snr = (results.signal / results.noise);

		// Provide advice
		float noiseFloorTypical = Controller.instance().getNoiseFloorTypical();
		float noiseFloorMax = Controller.instance().getNoiseFloorMax();
		float noiseFloorSafetyFactor = Controller.instance().getNoiseFloorSafetyFactor();
		// Example with noise floor max 2, typical 1 and safety factor 0.5: marginIn above 2 is
		// GOOD, above 1 is CHAR_REQ, and anything else is POOR.
		if (results.marginIn > (noiseFloorMax * (1+noiseFloorSafetyFactor) - noiseFloorTypical))
		{
			results.advice = SnrAdvice.GOOD;
		}
		else
		{
			if (results.marginIn > (noiseFloorMax * noiseFloorSafetyFactor))
			{
				results.advice = SnrAdvice.CHAR_REQ;
			}
			else
			{
				results.advice = SnrAdvice.POOR;
			}
		}

		setResultFields();
		// Parameters are restored and the file is closed only after the results are shown, and the
		// state becomes COMPLETE before the inputs are unlocked, so a new run cannot overlap this
		// one.
		resetTuningParams();
		sampleCount = 0;
		closeCsvFile();
		snrState = SnrState.COMPLETE;
		progressSlider.setValue(0);
		setInputEnabled(true);
		validate();
		GuiUpdate();
		StaticInfo.debug("SNR calculation complete", 0);
	}

	/**
	 * The dialog is non-modal, so the method returns at once. Samples arriving while it is open
	 * are ignored: the state is still TOUCH_DATA, but sampleCount is already at the limit, so the
	 * sample guard drops them. Closing the dialog counts as Cancel, and an answer that comes after
	 * deactivate has ended the run changes nothing.
	 */
	private void askUserToStopTouchingDialog()
	{
		String dialogTitle = "";
		final JDialog dialog = new JDialog(CdcDesignCenter.instance().getFrame(),
					dialogTitle);
		final JOptionPane optionPane = new JOptionPane(
		    "Release the element under test. Press OK to continue.\n" +
			"Press Cancel to abort SNR calculation",
		    JOptionPane.INFORMATION_MESSAGE,
		    JOptionPane.OK_CANCEL_OPTION);

		optionPane.addPropertyChangeListener(
		    new PropertyChangeListener() {
		        public void propertyChange(PropertyChangeEvent e) {
		            String prop = e.getPropertyName();
		            // JOptionPane also reports other property changes; only the value change
		            // carries the user's choice.
		            if (prop.equals(JOptionPane.VALUE_PROPERTY)) {
		                Integer n = (Integer) e.getNewValue();
		                // The switch runs only while the touched phase is still current; the
		                // dialog is disposed in every case.
		                if (snrState == SnrState.TOUCH_DATA)
		                switch (n.intValue())
		                {
		                	case JOptionPane.OK_OPTION:
		                	{
		                		// The touched samples are kept; only the counter is reset so the
		                		// untouched phase again collects the full sample size.
		                		sampleCount = 0;
		                        snrState = SnrState.UNTOUCH_DATA;
		                        break;
		                	}
		                	case JOptionPane.CLOSED_OPTION:
		                	case JOptionPane.CANCEL_OPTION:
		                	{
		                        // Cancel ends the run the same way as deactivate: the device gets
		                        // its saved parameters back, the CSV is closed and the inputs are
		                        // unlocked.
		                        progressSlider.setValue(0);
		                        sampleCount = 0;
		                        snrState = SnrState.START;
		                        resetTuningParams();
		                        closeCsvFile();
		                        setInputEnabled(true);
		                        break;
		                	}
		                }
		                dialog.dispose();
		            }
		        }
		    });
		 dialog.addWindowListener(new WindowAdapter() {
		     public void windowClosing(WindowEvent we) {
		         // Routes the window close button through the same property listener by setting
		         // the value to CLOSED_OPTION.
		         optionPane.setValue(JOptionPane.CLOSED_OPTION);
		     }
		 });
		 dialog.setContentPane(optionPane);
		 dialog.pack();
		 dialog.setLocationRelativeTo(this);
		 dialog.setVisible(true);
	}

	/**
	 * Turns one raw sample into a percent value for the current phase and adds it to that phase's
	 * list; only samples whose touch or prox flag matches the selected mode and phase are counted.
	 */
	private void snrAddSample(Element element, int count, int lta, boolean touch, boolean prox)
	{
		try
		{
			switch(snrState)
			{
				case TOUCH_DATA:
					// Get touched data
					if ((touchButton.isSelected() && touch) || (proxButton.isSelected() && prox))
					{
						if (sampleCount < ((Integer)sampleSize.getValue()))
						{
							sampleCount++;
							TouchedData newTouchedData = new TouchedData();
							newTouchedData.count = count;
							newTouchedData.lta = lta;
							// Percent change of 1/count from 1/lta. Example with gain 100 and lta
							// 1000: count 900 gives (0.1111 - 0.1) * 100 = 1.11; in mutual mode
							// count 1100 gives -0.91.
							newTouchedData.signal = (conversionGain / ((float)count) - (conversionGain / (float)lta));
							newTouchedData.signal *= 100;
							touchSamples.add(newTouchedData);
							progressSlider.setValue(sampleCount);
							if (snrDataStream != null)
							{
								// Touched rows fill only the S column; N and Th are written as
								// 0.00.
								snrDataStream.write(String.format(
										"%d,%d,%s,%s,%d,%d,%.2f,%.2f,%.2f,%b,%b,%b",
										startTimeStamp, sampleCount, sensor.getName(),
										element.getName(), newTouchedData.count, newTouchedData.lta, newTouchedData.signal, 0.0, 0.0,
										touch, prox,
										filterEnabled.isSelected()));
								snrDataStream.newLine();
								snrDataStream.flush();
							}
							// Reaching the sample size opens the release dialog; the state stays
							// TOUCH_DATA, and further touched samples fail the sampleCount check
							// above.
							if (sampleCount == ((Integer)sampleSize.getValue()))
							{
								askUserToStopTouchingDialog();
							}
						}
					}
					break;
				case UNTOUCH_DATA:
					//Get untouched data
					if ((touchButton.isSelected() && !touch) || (proxButton.isSelected() && !prox))
					{
						if (sampleCount < (Integer)(sampleSize.getValue()))
						{
							sampleCount++;
							float threshold = element.getTouchThreshold();

							UnTouchedData newUnTouchedData = new UnTouchedData();
							newUnTouchedData.count = count;
							newUnTouchedData.lta = lta;
							newUnTouchedData.noise = (conversionGain / ((float)count) - (conversionGain / (float)lta));
							newUnTouchedData.noise *= 100;
							// In prox mode the threshold is the prox threshold taken as a count
							// offset from lta. Self example with gain 100, lta 1000 and prox 50:
							// 100/950 - 0.1 = 0.00526, which becomes 0.53.
							if (proxButton.isSelected())
							{
								float proxThreshold = sensor.getProxThreshold();
								if (sensor.getCapMode() == CapMode.MUTUAL)
								{
									newUnTouchedData.threshold = (conversionGain / (lta + proxThreshold) - (conversionGain / (float)lta));
								}
								else
								{
									newUnTouchedData.threshold = (conversionGain / (lta - proxThreshold) - (conversionGain / (float)lta));
								}
							}
							else
							{
							if (sensor.getCapMode() == CapMode.MUTUAL)
							{
								// The touch threshold is scaled by stepSize as a fraction of lta.
								// Example with threshold 16 and stepSize 128 on lta 1000: the
								// offset is 125, so the count is 1125 in mutual mode and 875
								// otherwise; because threshold is a float, the division does not
								// truncate.
								float thresholdCount = lta + (lta * threshold/stepSize);
								newUnTouchedData.threshold = (conversionGain / thresholdCount - (conversionGain / (float)lta));
							}
							else
							{
								float thresholdCount = lta - (lta * threshold/stepSize);
								newUnTouchedData.threshold = (conversionGain / thresholdCount - (conversionGain / (float)lta));
							}
							}
							newUnTouchedData.threshold *= 100;
							unTouchSamples.add(newUnTouchedData);
							progressSlider.setValue(sampleCount);
							if (snrDataStream != null)
							{
								snrDataStream.write(String.format(
										"%d,%d,%s,%s,%d,%d,%.2f,%.2f,%.2f,%b,%b,%b",
										startTimeStamp, sampleCount, sensor.getName(),
										element.getName(), newUnTouchedData.count, newUnTouchedData.lta, 0.0,
										newUnTouchedData.noise, newUnTouchedData.threshold,
										touch, prox,
										filterEnabled.isSelected()));
								snrDataStream.newLine();
								snrDataStream.flush();
							}
							// The last untouched sample moves straight into CALC and runs snrCalc
							// on the same call; CALC keeps further samples out.
							if (sampleCount == (Integer)(sampleSize.getValue()))
							{
								sampleCount = 0;
								snrState = SnrState.CALC;
								snrCalc();
							}
						}
					}
					break;
				case START:
				case CALC:
				case COMPLETE:
				default:
					break;
			}
		} catch (IOException ex) {
			Logger.getLogger(SnrPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == goButton)
		{
			snrRestart();
		}
	}

	@Override
	public synchronized boolean elementDataEvent(ElementDataEvent eDE) {
		if ((snrState == SnrState.TOUCH_DATA) || (snrState == SnrState.UNTOUCH_DATA))
		{
			if (eDE.eventType == ElementDataEvent.DATA_EV) {
				// The event's sensor, time cycle and element indexes are resolved to an Element;
				// any lookup that returns null drops the event.
				TimeCycle timeCycle = Controller.instance().getTimeCycleBySensorIndex(eDE.sensorId, eDE.timeCycleId);
				if (timeCycle == null) return false;
				Channel channel = timeCycle.getChannelByIndex(eDE.elementId);
				if (channel == null) return false;
				Element element = channel.getElement();
				if (element.getSensor() != sensor) return false;
				// The element is matched by its name against the combo box, so only the selected
				// element of the measured sensor contributes samples.
				String elemName = elemComboBox.getSelectedItem().toString();

				if (!element.getName().equals(elemName))
					return false;

				snrAddSample(channel.getElement(), eDE.count, eDE.lta, eDE.touchState, eDE.proxState);
				return true;
			}
		}
		return false;
	}

	/**
	 * Repaints through GuiUpdateQueue instead of repainting directly.
	 */
	private void GuiUpdate()
	{
		GuiUpdateQueue.put(new GuiUpdateEvent(new Runnable() {
			public synchronized void run() {
				SnrPanel.this.repaint();
			}
		}));
	}

	@Override
	public synchronized void elementDataUpdate() {
		GuiUpdate();
	}

	/**
	 * Opens links clicked in the help page in the system browser.
	 */
	class ActivatedHyperlinkListener implements HyperlinkListener
	{
		JEditorPane editorPane;

		public ActivatedHyperlinkListener(JEditorPane editorPane)
		{
			this.editorPane = editorPane;
		}

		@Override
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			HyperlinkEvent.EventType type = e.getEventType();
			final URL url = e.getURL();

			// Hover enter and exit events are ignored; only a click opens the link.
			if (type == HyperlinkEvent.EventType.ACTIVATED)
			{
				if(Desktop.isDesktopSupported())
				{
					Desktop desktop = Desktop.getDesktop();
					try{
					desktop.browse(url.toURI());
				}
				catch(Exception ex){
					// A link that cannot be opened is logged and no message is shown.
					Logger.getLogger(ActivatedHyperlinkListener.class.getName()).log(Level.SEVERE, null, ex);}
				}
				else
				{
					// Shown when the desktop browse action is not available on this platform.
					JOptionPane.showMessageDialog(null, "Java is not able to launch links on your computer.", "Cannot Launch Link", JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

}
