/*
 * Holds one integer tuning value for each element of a sensor at each noise-immunity frequency.
 * The user picks an element and a frequency in two combo boxes and edits the value in a spinner or
 * value list, and the values are exchanged with the target as 9-byte packets. initDataVals lists
 * the sensor's elements, sorted by name, and sizes currVals as element rows by frequency columns;
 * that sorted position is the elementId used by the box, getCurrVal, setCurrVal and the packet
 * code. getPanel builds the selector row lazily, and groupWithParam lets several params share it.
 * Data events select the element and frequency before the value is stored, and readValue and
 * writeValue step through every pair shown.
 */
package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

public class IntElementNoiseImmunityTuningParam extends IntSensorTuningParam implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * elementId and freqId select the current cell of currVals. elementId is a position in the
     * name-sorted element list, and freqId is a position in freqValueMap's iteration order. Both
     * are transient, so serialization keeps currVals but not the selection.
     */
    protected transient int                         elementId               = 0;
    protected transient int                         freqId                  = 0;
    /**
     * Values are indexed [elementId][freqId]. The constructor starts the table as one default
     * cell, and initDataVals replaces it with one row per element and one column per frequency.
     */
    protected          int[][]                     currVals;

    /**
     * tcList is a copy of the sensor's time cycles and turns a channel into its cycle index and
     * back. elementToChannel maps each element name of this sensor to its channel, and its sorted
     * key order defines the element indices.
     */
    private ArrayList<TimeCycle> tcList;
    private TreeMap<String, Channel> elementToChannel;

    /**
     * Map (frequency name, frequency code sent to the target)
     */
    private LinkedHashMap<String, Integer> freqValueMap;

    /**
     * After groupWithParam, these boxes and allParamsTopPanel may belong to another instance and
     * be shared by several params.
     */
    protected transient JComboBox elementComboBox;
    protected transient JComboBox freqComboBox;

    protected transient JPanel allParamsTopPanel;
    
    public IntElementNoiseImmunityTuningParam(String paramName, String description, int defaultVal, 
    		int defaultMinVal, int defaultMaxVal, int cmd, Sensor sensor) {
        // The 1x1 table is made before initDataVals(true) runs, because that call goes through
        // setCurrVal, which reads cell [0][0].
        super(paramName, description, defaultVal, defaultMinVal, defaultMaxVal, cmd, sensor);  
        
        //init channel info
        elementId  = 0;
        freqId  = 0;

        currVals = new int[1][1];
        currVals[0][0] = defaultVal;

        initDataVals(true);
    }

    /**
     * The map's iteration order fixes the frequency indices: the first key is freqId 0. Set the
     * map before initDataVals resizes the table or initAll fills the frequency box, since both
     * read its size.
     */
    public void setFrequencyOptions(LinkedHashMap<String,Integer>freqValueMap){
        this.freqValueMap = freqValueMap;
    }

    @Override
    public JPanel getPanel()
    {
        // Built only once, so later calls return the same panel, and params that copy these fields
        // keep sharing one selector row. The trailing glue pushes the two boxes to the left.
        if(allParamsTopPanel == null) {
            allParamsTopPanel = new JPanel();
            allParamsTopPanel.setLayout( new BoxLayout(allParamsTopPanel, BoxLayout.Y_AXIS) );

            allParamsTopPanel.setBorder(LineBorder.createBlackLineBorder());

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            allParamsTopPanel.add(panel);

            elementComboBox = new JComboBox();
            elementComboBox.setToolTipText("Select the element for which the parameter is to be applied");
            panel.add(elementComboBox);

            freqComboBox = new JComboBox();
            freqComboBox.setToolTipText("Select the frequency");
            panel.add(freqComboBox);

            panel.add(Box.createHorizontalGlue());
        }
        return allParamsTopPanel;
    }

    /**
     * Call this before initAll on this instance. initAll then adds this param's own row under the
     * shared selector and registers this param on the shared boxes, so one selection change
     * reaches every grouped param.
     */
    public void groupWithParam(IntElementNoiseImmunityTuningParam other){
        //this will force lazy initialization of the panels in the other param
        other.getPanel();
        //now copy lazy init'd panels and values.
        this.allParamsTopPanel = other.allParamsTopPanel;
        this.elementComboBox = other.elementComboBox;
        this.freqComboBox = other.freqComboBox;
    }

    @Override
    public void initAll(boolean init) {

        // getPanel comes first so that the selector panel exists before topPanel is attached to
        // it.
        final JPanel panel = getPanel();
        initDataVals(init);
        
        // topPanel is created and attached once, while the row inside it is rebuilt on every call.
        if(topPanel == null) {
            topPanel = new JPanel();
            topPanel.setLayout( new BoxLayout(topPanel, BoxLayout.Y_AXIS) );
            topPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(topPanel);
        }
        
        // The old row is cleared and detached so that repeated initAll calls do not stack rows.
        // After this block paramPanel is null in every case, so the next branch always runs.
        if(paramPanel != null) {
            paramPanel.removeAll();
            topPanel.remove(paramPanel);
            paramPanel = null;
        }
            
        if(paramPanel == null) {
            paramPanel = new JPanel();
            paramPanel.setLayout( new BoxLayout(paramPanel, BoxLayout.X_AXIS) );
            topPanel.add(paramPanel);
        
            final ParamLinkLabel albl = getNameLabel();
            paramPanel.add(albl);

            paramPanel.add(Box.createHorizontalGlue());

            // The spinner starts at the cell selected by elementId and freqId, within the current
            // min and max, with step 1. It is created even when a value list is shown, because
            // actionPerformed writes to it.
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

            // With a valueMap, a combo box of its keys takes the spinner's place in the row;
            // without one, the spinner itself is shown.
            if ( valueMap != null ) {
                valueList = new JComboBox(valueMap.keySet().toArray());
                valueList.setMaximumSize(new Dimension(20, 30 ));
                valueList.setEnabled(!getReadOnly());
                valueList.addActionListener(this);
                valueList.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent event) {
                        super.mouseClicked(event);
                        albl.invokeEditorPaneUpdate();
                    }
                });
                paramPanel.add( valueList );
            } else {
                paramPanel.add( valueSpinner );
            }

            paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }

        // The boxes are refilled last, after initDataVals, so they show the current elements and
        // the current number of frequency options.
        updateElementComboBox();
        updateFreqComboBox();
    }

    private void updateElementComboBox() {
        //Reset elementComboBox
        ActionListener[] actionListeners = elementComboBox.getActionListeners();
        // Every listener is detached first, including other grouped params. This keeps the
        // clearing, refilling and selecting from firing actionPerformed with an in-between index
        // such as -1.
        for(ActionListener al : actionListeners)
            elementComboBox.removeActionListener(al);
        elementComboBox.removeAllItems();

        Collection<String> names = getElementNames();
        for(String elementName : names) {
            elementComboBox.addItem(elementName);
        }
        // The selection is skipped on an empty box, where index 0 would be out of range. Otherwise
        // it follows elementId, which initDataVals resets to 0 whenever it reshapes the table.
        if (names.size() > 0) {
            elementComboBox.setSelectedIndex(getElementId());
        }
        // The saved listeners are restored without this param, which is added once after them.
        for(ActionListener al : actionListeners)
            if (al != this)
                elementComboBox.addActionListener(al);
        elementComboBox.addActionListener(this);
    }
    
    private void updateFreqComboBox() {
        //Reset freqComboBox
        ActionListener[] actionListeners = freqComboBox.getActionListeners();
        for(ActionListener al : actionListeners)
            freqComboBox.removeActionListener(al);
        freqComboBox.removeAllItems();

        // Names are added in map order, so each box index equals its freqId. When only one option
        // applies, only the first name is added. No explicit selection is made, so the box settles
        // on its first item.
        final Iterator<String> it = freqValueMap.keySet().iterator();
        while(it.hasNext()){
            freqComboBox.addItem(it.next());
            if(1 == getNumFreqOptions())
                break;
        }
        for(ActionListener al : actionListeners)
            if (al != this)
                freqComboBox.addActionListener(al);
        freqComboBox.addActionListener(this);
    }

    /**
     * Returns the number of frequency options;
     * If noise immunity is disabled or cap mode is SELF, return value is 1; otherwise,
     * the number of entries in the frequency map is returned
     *
     * @return      An int that produces the updated number of options for the frequency
     */
    private int getNumFreqOptions() {
        // Example: four frequencies in self mode give 1. In any other mode with noise immunity
        // enabled, they give 4.
        int opts = freqValueMap.size();

        if(sensor.getCapMode() == Sensor.CapMode.SELF)
            opts = 1;

        if(!Controller.instance().isEnableNoiseImmunity()) {
            opts = 1;
        }
        return opts;
    }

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

        // On init, the selection and bounds go back to their defaults, and the current cell gets
        // defaultVal through setCurrVal.
        if (init) {
            this.setElementId(0);
            this.setCurrVal(this.defaultVal);
            this.setMinVal(this.defaultMinVal);
            this.setMaxVal(this.defaultMaxVal);
        }

        // The table is rebuilt when init is true or the element or frequency count has changed.
        // Every cell is set to defaultVal and elementId goes to 0; otherwise the saved values
        // survive. Example: 3 elements and 4 frequencies give a 3x4 table of defaults.
        if ( this.elementToChannel.size() != 0 ) {
            if (init || currVals.length != this.elementToChannel.size() || freqValueMap.size() != currVals[0].length) {
                currVals = new int[this.elementToChannel.size()][freqValueMap.size()];
                for(int i=0; i < currVals.length; i++)
                        for(int j=0; j< freqValueMap.size(); j++){
                    currVals[i][j]  = this.defaultVal;
                }
                elementId = 0;
            }
        }
        else if(freqValueMap != null)
        {
            currVals = new int[1][freqValueMap.size()];
            for(int i=0; i < currVals.length; i++)
                for(int j=0; j< freqValueMap.size(); j++){
            currVals[i][j]  = this.defaultVal;
        }
        }
    }

    public int getCurrVal() {
        return this.currVals[this.getElementId()][this.getFreqId()];
    }

    /**
     * The row index is the element name's position among the sorted keys, the same order as the
     * currVals rows. null means the element is not one of this sensor's. Only getNumFreqOptions
     * columns are copied, so in self mode or with noise immunity off the result has length 1 even
     * when the row is wider.
     */
    public int[] getCurrVals(Element element) {
        final ArrayList<String> names = new ArrayList<String>();
        names.addAll(this.elementToChannel.keySet());
        final int index = names.indexOf(element.getName());
        if (index < 0) {
            return null;
        } else {
            final int numFreqs = getNumFreqOptions();
            int vals[] = new int[numFreqs];
            for(int i=0; i<numFreqs; i++)
            vals[i] = this.currVals[index][i];
            return vals;
        }
    }

    public void setCurrVal(int newVal) {
        // An equal value changes nothing. Otherwise the design is flagged modified, the cell is
        // updated and listeners are notified.
        if (this.currVals[this.getElementId()][this.getFreqId()] != newVal) {
        	CdcDesignCenter.cdcinstance().setModified(true);
            this.currVals[this.getElementId()][this.getFreqId()] = newVal;
            this.notifyListeners();
        }
    }
    
    public int getFreqId() {
        return  freqId;
    }

    public void setFreqId(int freqId) {
        this.freqId = freqId;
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
        // The current element's channel is found by its elementId position among the sorted map
        // values. The result counts the cycles in tcList that come before that channel's cycle,
        // compared by identity. Example: a channel in the third cycle gives 2.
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
        // The result is the channel's position inside its own cycle, or 0 when no cycle in tcList
        // matches. createByteArray packs it into the low nibble of byte 4.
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
        // This is the inverse of getCycleIndex and getElementIndex. The cycle is taken from tcList
        // by position and the channel by its position within that cycle. elementId then becomes
        // the index of the channel's element name among the sorted keys, and a missing channel or
        // element is logged and falls back to element 0.
        final TimeCycle tc = this.tcList.get(cycleIndex);
        final Channel channel = tc.getChannelByIndex(elementIndex);

        final ArrayList<String> names = new ArrayList<String>();
        names.addAll(this.elementToChannel.keySet());
        if (channel != null && channel.getElement() != null) {
            this.setElementId(names.indexOf(channel.getElement().getName()));
            return;
        }
        StaticInfo.debug("Error: HID data error. No channel mapped to cycle index " + elementIndex + " in sensor "
                + this.sensor.getName() + " Possible mismatch between target code and DesignCenter configuration.", 0);
        this.setElementId(0);
    }

    /**
     * Formats the element name to ".... (CHxx)".
     * @param name element name
     * @param id   channel id
     * @return Formated name
     */
    private String formatName(String name, String id) {
        // Example: name Slider and channel 05 give Slider(CH05), with no space before the
        // parenthesis.
        return String.format("%s(CH%s)", name, id);
    }

    /**
     * Returns the element name of the current element.
     */
    public synchronized String getElementName() {
        // There is no row to index when the sensor has no elements, so the empty string is
        // returned.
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
        // Names come out in the map's sorted order, so each name's box index equals its elementId.
        final ArrayList<String> names = new ArrayList<String>();
        for (Channel channel: this.elementToChannel.values()) {
            names.add(this.formatName(channel.getElement().getName(), channel.getName()));
        }
        return names;
    }

    @Override
    public synchronized void setValueFromDataEvent(TuningParamDataEvent evt) {
        // Events for other commands or sensors are ignored. The element byte carries two fields:
        // the low nibble is the channel position inside the cycle, and the high nibble is the
        // frequency code. Example: 0x32 gives position 2 and code 3.
        if ( (evt.cmd == this.cmd) && (evt.sensorId == this.sensor.getId()))  {
            final int cycleNum = evt.cycleNum;
            final int elementNum = 0xf & evt.elementNum;
            final int freqNum = (0xf0 & evt.elementNum) >> 4;
            // freqId counts the map values that come before the first one equal to the code.
            // Example: values 0,1,2,3 with code 2 give freqId 2. If no value matches, freqId ends
            // at the map size, which is logged and replaced by 0.
            int freqId = 0;
            //Get Frequency index
            Iterator<Integer> it = freqValueMap.values().iterator();
            while(it.hasNext() &&
                    it.next() != freqNum)
                freqId += 1;
            if(freqId >= freqValueMap.size()){
                //FreqId not found! Possible mismatch between target code and DesignCenter configuration
                StaticInfo.debug("Error: HID data error. FreqId " + freqNum + "not found " + " in sensor " +
                        this.sensor.getName() + " Possible mismatch between target code and DesignCenter configuration.", 0);
                freqId = 0;
            }

            this.setElementIdFromCycleIndex(cycleNum, elementNum);
            this.setFreqId(freqId);
            // Selecting in both combo boxes fires actionPerformed, which reloads the spinner for
            // the new element and frequency before super stores the value.
            this.elementComboBox.setSelectedIndex(this.getElementId());
            this.freqComboBox.setSelectedIndex(freqId);
            super.setValueFromDataEvent(evt);
        }
    }
    
    public void actionPerformed(ActionEvent event) {
        // The ids are taken straight from the box indices, so box order must match table order.
        // The spinner is then loaded with the newly selected cell.
        if ( event.getSource() == elementComboBox) {
            this.setElementId(elementComboBox.getSelectedIndex());
            //Callbacks will reflect this
            valueSpinner.setValue( this.getCurrVal());
        }
        if( event.getSource() == freqComboBox){
            this.setFreqId(freqComboBox.getSelectedIndex());
            //Callbacks will reflect this
            valueSpinner.setValue(this.getCurrVal());
        }
    }

    @Override
    protected byte[] createByteArray(boolean read) {
        // Packet layout: byte 0 is the command, byte 1 the direction (0 read, 1 write), byte 2 the
        // sensor id and byte 3 the cycle index. Byte 4 holds the frequency code in the high nibble
        // and the channel position in the low nibble, bytes 5-6 the value low byte first, and
        // bytes 7-8 a 16-bit sum of bytes 0-6, low byte first.
        byte[] data = new byte[9];
        data[0] = (byte) (this.cmd & 0xff);
        data[1] = (byte) ((read ? 0 : 1) & 0xff);
        data[2] = (byte) (this.sensor.getId() & 0xff);
        final int cycleIndex = this.getCycleIndex();
        data[3] = (byte) ((cycleIndex) & 0xff);
        final int elementIndex = this.getElementIndex();
        // The frequency code is the map value at position freqId, the reverse of the lookup in
        // setValueFromDataEvent. Example: code 2 with channel position 1 gives byte 4 = 0x21.
        final Integer freqVal = (Integer) (freqValueMap.values().toArray()[getFreqId()]);
        data[4] = (byte) (((freqVal << 4) | elementIndex) & 0xff);

        // Example: value 300 is sent as 0x2C then 0x01. Only the low 16 bits are sent.
        final int value = this.getCurrVal();
        data[5] = (byte) (value & 0xff);
        data[6] = (byte) ((value >> 8) & 0xff);

        // The bytes are added as unsigned values. Seven bytes sum to at most 1785, so the two
        // checksum bytes hold the whole sum.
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
        // Sends every element-frequency pair in turn, then puts the selection back on the pair shown
        // in the boxes. Any single failure makes the result false, but all pairs are still tried.
        for(int element=0; element < elementComboBox.getItemCount(); element++)
            for(int freq = 0; freq < freqComboBox.getItemCount(); freq++){
                // Both ids are set before each super call so that getCurrVal and createByteArray,
                // which read them, address that pair. The loop bounds are the box item counts, so
                // the frequencies follow getNumFreqOptions as of the last initAll.
                setFreqId(freq);
                setElementId(element);
                success &= super.writeValue();
            }
        // getSelectedIndex returns -1 when a box has no selection. Math.max turns that into 0, so
        // later table reads stay in range.
        setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
        setFreqId(Math.max(0, freqComboBox.getSelectedIndex()));

        return success;
    }

    @Override
    public boolean readValue() {
        // This walks the same pairs as writeValue. &= keeps reading after a failure but leaves the
        // result false, and the ids are afterwards restored from the boxes.
        boolean success = true;
        for(int element = 0; element < elementComboBox.getItemCount(); element++)
            for(int freq = 0; freq < freqComboBox.getItemCount(); freq++){
                setFreqId(freq);
                setElementId(element);
                success &= super.readValue();
            }
        setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
        setFreqId(Math.max(0, freqComboBox.getSelectedIndex()));

        return success;
    }
}
