/*
 * Holds one integer tuning value per element of a sensor. The user chooses the element in a combo
 * box, edits its value in a spinner or copies it to every element with Set All, and the values are
 * exchanged with the target as 9-byte packets. initDataVals lists the sensor's elements from its
 * time cycles, sorted by name, and sizes currVals with one entry each; that sorted position is the
 * elementId shared by the box, getCurrVal, setCurrVal and createByteArray. initAll rebuilds the
 * row and refills the box, and readValue and writeValue step through every element in the box.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class IntElementTuningParam extends IntSensorTuningParam implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * This is the index into currVals and into the name-sorted element list. It is not transient,
     * so it is serialized along with the values.
     */
    protected          int                         elementId               = 0;
    /**
     * One value per element, in name order. It starts as a single default cell so that the
     * constructor's initDataVals(true) can call setCurrVal.
     */
    protected          int                         currVals[];

    private ArrayList<TimeCycle> tcList;
    /**
     * Maps element names of this sensor only to their channels; the sorted key order gives the
     * element indices.
     */
    private TreeMap<String, Channel> elementToChannel;

    protected transient JComboBox elementComboBox;
    protected transient JButton setAllButton;

    public IntElementTuningParam (String paramName, String description, int defaultVal, 
    		int defaultMinVal, int defaultMaxVal, int cmd, Sensor sensor) {
        super (paramName, description, defaultVal, defaultMinVal, defaultMaxVal, cmd, sensor);  
        
        //init channel info
        elementId = 0;

        currVals = new int[1];
        currVals[0] = defaultVal;

        initDataVals(true);
    }

    @Override
	public void initAll(boolean init){
    	
    	// initDataVals runs first so that the new spinner starts from the refreshed table. The
    	// element box sits inside the row, so each call creates a new box, button and spinner.
    	initDataVals(init);
        final JPanel panel = getPanel();
        
        // The previous row is removed from the panel so that calls do not add rows. After this
        // block paramPanel is always null, so the next branch always runs.
        if(paramPanel != null) {
            paramPanel.removeAll();
            panel.remove(paramPanel);
            paramPanel = null;
        }
            
        if(paramPanel == null) {
            paramPanel = new JPanel();
            paramPanel.setLayout( new BoxLayout(paramPanel, BoxLayout.X_AXIS) );
            panel.add(paramPanel);
        
            final ParamLinkLabel albl = getNameLabel();		
            paramPanel.add(albl);

            paramPanel.add(Box.createHorizontalGlue());

            setAllButton = new JButton("Set All");
            setAllButton.setToolTipText("Apply current selected element value to all elements");
            setAllButton.addActionListener(this);
            paramPanel.add(setAllButton);
            elementComboBox = new JComboBox();
            elementComboBox.setToolTipText("Select the element to which the parameter is to be applied");
            elementComboBox.setMaximumSize(new Dimension(20, 30 ));
            paramPanel.add(elementComboBox);

            valueSpinner  = new JSpinner(new SpinnerNumberModel(getCurrVal(),
                                                                getMinVal(),
                                                                getMaxVal(),
                                                                1));
            valueSpinner.setMaximumSize(new Dimension(20, 30 ));
            valueSpinner.setEnabled(!getReadOnly());
            valueSpinner.addChangeListener( this );
            final JSpinner.NumberEditor ned = (JSpinner.NumberEditor) valueSpinner.getEditor();
            ned.getTextField().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    super.mouseClicked(event);

                    albl.invokeEditorPaneUpdate();
                }
            });

            paramPanel.add( valueSpinner );
            
            paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }

        // This param is detached while the box is cleared, refilled and selected, so those steps
        // do not reach actionPerformed. The selection is skipped on an empty box, where index 0
        // would be out of range.
        elementComboBox.removeActionListener(this);
        elementComboBox.removeAllItems();
        final Collection<String> names = getElementNames();
        for(String elementName : names) {
            elementComboBox.addItem(elementName);
        }
        if (names.size() > 0) {
            this.elementComboBox.setSelectedIndex(this.getElementId());
        }
        elementComboBox.addActionListener(this);
	}
	
	/**
	 * Channels of other sensors are skipped, and a repeated name keeps its last channel. The table
	 * is rebuilt with defaults and elementId reset only when elements exist and either init is set
	 * or the element count has changed. With no elements, the table is left unchanged.
	 */
	public void initDataVals(boolean init) {
    	// Get the list of time cycles
    	tcList = new ArrayList<TimeCycle>(this.sensor.getTimeCycles());
        elementToChannel = new TreeMap<String, Channel>();
        for (TimeCycle tc : tcList) {
        	for (Channel channel : tc.getChannels()) {
                Element element = channel.getElement();
                if (element.getSensor() == this.sensor) {
                    this.elementToChannel.put(element.getName(), channel);
                }
        	}
        }

        if (init) {
            this.setElementId(0);
            this.setCurrVal(this.defaultVal);
            this.setMinVal(this.defaultMinVal);
            this.setMaxVal(this.defaultMaxVal);
        }

        if ( (this.elementToChannel.size() != 0)
        		&& (init || currVals.length != this.elementToChannel.size())) {
        	currVals = new int[this.elementToChannel.size()];
        	for(int i=0; i < currVals.length; i++) {
        		currVals[i]	= this.defaultVal;
        	}
        	elementId = 0;
        }
    }

    /**
     * Copies the selected value into the first getItemCount entries, which after initAll is every
     * element. The array is written directly, so listeners are notified once and the design is
     * flagged modified even if no value changed.
     */
    public void setAll() {
        final int val = this.getCurrVal();
        final int id = this.getElementId();
        for(int i = 0; i < elementComboBox.getItemCount(); i++){
            currVals[i] = val;
        }
        this.setElementId(id);
        CdcDesignCenter.cdcinstance().setModified(true);
        notifyListeners();
    }

    public int getCurrVal() {
        return currVals[this.getElementId()];
    }

    /**
     * Returns 0 when the element is not one of this sensor's. Otherwise it returns the entry at
     * the position of the element's name among the sorted keys.
     */
    public synchronized int getCurrVal(Element element) {
        final ArrayList<String> names = new ArrayList<String>();
        names.addAll(this.elementToChannel.keySet());
        final int index = names.indexOf(element.getName());
        if (index < 0) {
            return 0;
        } else {
            return currVals[index];
        }
    }

    public void setCurrVal(int newVal) {
        // An equal value changes nothing. Otherwise the design is flagged modified, the entry is
        // updated and listeners are notified.
        if (currVals[this.getElementId()] != newVal) {
        	CdcDesignCenter.cdcinstance().setModified(true);
            currVals[this.getElementId()] = newVal;
            notifyListeners();
        }
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    /**
     * Returns the cycle index of the current element. Reverse mapping of setElementIdFromCycleIndex()
     */
    private synchronized int getCycleIndex() {
        // Counts the cycles in tcList that come before the one holding the current element's
        // channel, compared by identity. Example: a channel in the second cycle gives 1.
        int index = 0;
        final Channel channel =
                 this.elementToChannel.values().toArray(new Channel[0])[this.elementId];
        if (channel != null) {
            for (TimeCycle tc : this.tcList) {
            if (channel.getTimeCycle() == tc) {
                break;
            }
            index ++;
            }
        }
        return index;
    }

    /**
     * Returns the element index of the current element.
     */
    private synchronized int getElementIndex() {
        // The result is the channel's position inside its own cycle, or 0 when no cycle matches.
        // It is sent whole as byte 4.
        int index = 0;
        final Channel channel =
                this.elementToChannel.values().toArray(new Channel[0])[this.elementId];
        if (channel != null) {
            for (TimeCycle tc : this.tcList) {
            if (channel.getTimeCycle() == tc) {
                index = tc.getChannelIndex(channel);
                break;
            }
            }
        }
        return index;
    }
    
    /**
     * Sets the current element based on the cycle index.
     * @param cycleIndex    cycle index.
     */
    private synchronized void setElementIdFromCycleIndex(int cycleIndex, int elementIndex) {
        // elementId becomes the sorted index of the channel's element name. The channel found for
        // these indices is used without a check, so the indices must name an existing channel of
        // this sensor's cycles.
        final TimeCycle tc = this.tcList.get(cycleIndex);
        final Channel channel = tc.getChannelByIndex(elementIndex);
        
        final ArrayList<String> names = new ArrayList<String>();
        names.addAll(this.elementToChannel.keySet());
        this.setElementId(names.indexOf(channel.getElement().getName()));
    }

    /**
     * Formats the element name to ".... (CHxx)".
     * @param name element name
     * @param id   channel id
     * @return Formated name
     */
    private String formatName(String name, String id) {
        // Example: name Key and channel 12 give Key(CH12).
        return String.format("%s(CH%s)", name, id);
    }

    /**
     * Returns the element name of the current element.
     */
    public synchronized String getElementName() {
        // There is nothing to index without elements, so the empty string is returned.
        if (this.elementToChannel.size() == 0) {
            return "";
        } else {
            final Channel channel = 
                    this.elementToChannel.values().toArray(new Channel[0])[this.elementId];
            return this.formatName(channel.getElement().getName(), channel.getName());
        }
    }

    /**
     * Returns the element name list of all elements.
     */
    public synchronized Collection<String> getElementNames() {
        // Names come out in sorted order, so each name's box index equals its elementId.
        final ArrayList<String> names = new ArrayList<String>();
        for (Channel channel: this.elementToChannel.values()) {
            names.add(this.formatName(channel.getElement().getName(), channel.getName()));
        }
        return names;
    }

    @Override
	protected synchronized void setValueFromDataEvent(TuningParamDataEvent evt) {
        // Only events for this command and sensor are handled. The element byte is used whole as
        // the channel position, with no frequency field. Selecting in the box reloads the spinner
        // through actionPerformed before super runs.
        if ( (evt.cmd == this.cmd) && (evt.sensorId == this.sensor.getId()))  {
            this.setElementIdFromCycleIndex(evt.cycleNum, evt.elementNum);

            this.elementComboBox.setSelectedIndex(this.getElementId());
            super.setValueFromDataEvent(evt);
        }
    }

    public void actionPerformed(ActionEvent event) {
        // The box index is taken as elementId, so box order must match table order. Set All copies
        // the value currently shown to every element.
        if ( event.getSource() == elementComboBox) {
            this.setElementId(elementComboBox.getSelectedIndex());
            //Callbacks will reflect this
            valueSpinner.setValue( this.getCurrVal());
        }
        else if ( event.getSource() == setAllButton) {
            this.setAll();
        }

    }

    @Override
	protected byte[] createByteArray(boolean read) {
    	// Same 9-byte layout as the noise-immunity packet, except that byte 4 carries only the
    	// channel position. Example: sensor 3, cycle 1, position 2 and value 300 give the command,
    	// 0 or 1, 3, 1, 2, 0x2C, 0x01, then the sum low and high.
    	byte[] data = new byte[9];
        data[0] = (byte) (this.cmd & 0xff);
        data[1] = (byte) ((read ? 0 : 1) & 0xff);
        data[2] = (byte) (this.sensor.getId() & 0xff);
        final int cycleIndex = this.getCycleIndex();
        data[3] = (byte) ((cycleIndex) & 0xff);
        final int elementIndex = this.getElementIndex();
        data[4] = (byte) ((elementIndex) & 0xff);

        final int value = this.getCurrVal();
        data[5] = (byte) (value & 0xff);
        data[6] = (byte) ((value >> 8) & 0xff);
        
        // Bytes 0-6 are added as unsigned values. The sum is at most 1785, so two bytes hold it.
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += (data[i] & 0xff);
        }
        data[7] = (byte) (sum & 0xff);
        data[8] = (byte) ((sum >> 8) & 0xff);
        return data;
    }
    
    @Override
	public boolean writeValue() {
        boolean success = true;
        // Sends each element in turn, then puts the selection back on the element shown in the
        // box; the result is false if any write failed.
        for(int i = 0; i < elementComboBox.getItemCount(); i++) {
    		// elementId is set before each super call so that getCurrVal and createByteArray,
    		// which read it, address that element.
    		this.setElementId(i);
    		success &= super.writeValue();
        }
        // getSelectedIndex returns -1 when nothing is selected. Math.max turns that into 0, so
        // later reads of currVals stay in range.
        this.setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
    	return success;
    }
    
    @Override
	public boolean readValue() {
        // Reads each element in box order and keeps going after a failure while leaving the result
        // false. elementId is then restored from the box.
        boolean success = true;
        for(int i = 0; i < elementComboBox.getItemCount(); i++) {
    		this.setElementId(i);
    		success &= super.readValue();
        }
        this.setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
    	return success;
    }
}
