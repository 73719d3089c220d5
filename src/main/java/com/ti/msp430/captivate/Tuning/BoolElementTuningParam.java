/*
 * Holds one on/off tuning value for each element of a sensor and lets the user edit them one
 * element at a time. initDataVals collects the sensor's channels from its time cycles into a map
 * sorted by element name. A position in that map is the index into currVals, the combo box and
 * elementId. The check box shows and edits the value at elementId, and Set All copies that value
 * to every element. Outgoing frames turn elementId into a time-cycle number and a channel number.
 * Replies turn those numbers back into elementId. writeValue and readValue step elementId through
 * every element.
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
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class BoolElementTuningParam extends BoolSensorTuningParam implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Index into currVals and into the sorted key order of elementToChannel; getCurrVal,
     * setCurrVal and createByteArray all act on the element it selects.
     */
    protected int              elementId = 0;
    protected int []           currVals;
    /**
     * Copy of the sensor's time cycles; a cycle's position in this list is the cycle number sent
     * in frames.
     */
    private   ArrayList<TimeCycle> tcList;
    /**
     * TreeMap sorted by element name, so its iteration order fixes the index of every element; a
     * later channel for an already-present element name replaces the earlier one.
     */
    private   TreeMap<String, Channel> elementToChannel;

    // GUI items
    protected transient JComboBox  elementComboBox;
    protected transient JButton    setAllButton;

    public BoolElementTuningParam(String name, String description, int cmd, boolean defVal, Sensor sensor) {
        super(name, description, cmd, defVal, sensor);
        elementId = 0;
        // currVals must exist before initDataVals(true), because its reset calls setCurrVal, which
        // indexes currVals at elementId 0.
        currVals = new int[1];
        currVals[0] = defaultVal;
        initDataVals(true);
    }

    /**
     * Runs initDataVals directly instead of the inherited initAll, so this class builds its own
     * row: label, Set All button, element combo box and check box.
     */
    @Override
    public void initAll(boolean reset) {
        // initialize the data first
        initDataVals(reset);
        
        JPanel panel = getPanel();

        // setup gui items
        if (paramPanel != null) {
            paramPanel.removeAll();
            panel.remove(paramPanel);
            paramPanel = null;
        }
        if (paramPanel == null) {
            paramPanel = new JPanel();
            paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.X_AXIS));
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
            elementComboBox.setMaximumSize(new Dimension(20, 30));
            paramPanel.add(elementComboBox);
            valueButton = new JCheckBox();
            valueButton.addActionListener(this);
            valueButton.setEnabled(!getReadOnly());
            if (getCurrVal() == 1)
                valueButton.setSelected(true);
            valueButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    albl.invokeEditorPaneUpdate();
                }
            });
            paramPanel.add(valueButton);
            paramPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }

        // setup the gui contents
        elementComboBox.removeActionListener(this);
        elementComboBox.removeAllItems();
        // Combo entries come from the same sorted map as currVals, so combo index i and
        // currVals[i] name the same element.
        Collection<String> elementNames = getElementNames();
        for (Iterator<String> iterator = elementNames.iterator(); iterator.hasNext();) {
            elementComboBox.addItem(iterator.next());
        }
        if (elementNames.size() > 0) {
            elementComboBox.setSelectedIndex(getElementId());
        }
        elementComboBox.addActionListener(this);
    }

    @Override
    public void initDataVals(boolean reset) {
        // Only channels whose element belongs to this sensor are kept, even when a time cycle is
        // shared with other sensors.
        tcList = new ArrayList(sensor.getTimeCycles());
        elementToChannel = new TreeMap();

        // get the element list from the time cycles
        Iterator<TimeCycle> it = tcList.iterator();
        while(it.hasNext()) {
            TimeCycle timeCycle = it.next();
            Iterator<Channel> tcIt = timeCycle.getChannels().iterator();
            while (tcIt.hasNext()) {
                Channel channel = tcIt.next();
                Element element = channel.getElement();
                if (element.getSensor() == sensor) {
                    elementToChannel.put(element.getName(), channel);
                }
            }
        }

        // setup the data values
        if (reset) { 
            setElementId(0);
            setCurrVal(defaultVal);
            setMinVal(defaultMinVal);
            setMaxVal(defaultMaxVal);
        }
        // currVals is rebuilt only when the sensor has elements and either reset is asked for or
        // the element count changed; with no elements the old array stays, so index 0 still works.
        if ((elementToChannel.size() != 0) && (reset || (currVals.length != elementToChannel.size()))) {
            currVals = new int[elementToChannel.size()];
            for (int i = 0; i < currVals.length; i++) {
                currVals[i] = defaultVal;
            }
            elementId = 0;
        }
    }

    /**
     * Writes the array directly instead of going through setCurrVal, so it marks the design
     * modified and notifies once. Example: values [1,0,0] with element 0 selected become [1,1,1].
     */
    public void setAll() {
        int val = getCurrVal();
        int id = getElementId();
        for (int i = 0; i < elementComboBox.getItemCount(); i++) {
            currVals[i] = val;
        }
        setElementId(id);
        CdcDesignCenter.cdcinstance().setModified(true);
        notifyListeners();
    }

    @Override
    public int getCurrVal() { 
        return currVals[getElementId()]; 
    }

    /**
     * Finds the element's position among the sorted names and returns its value, or 0 when this
     * sensor has no element with that name; with keys A, B, C, element B gives currVals[1].
     */
    public synchronized int getCurrVal(Element element) {
        ArrayList<String> elementNames = new ArrayList<String>();
        elementNames.addAll(elementToChannel.keySet());
        int idx = elementNames.indexOf(element.getName());
        if (idx >= 0) {
            return currVals[idx];
        }
        return 0;
    }

    @Override
    public void setCurrVal(int currVal) { 
        if (currVals[getElementId()] != currVal) {
            CdcDesignCenter.cdcinstance().setModified(true);
            currVals[getElementId()] = currVal; 
            notifyListeners();
        }
    }

    public int getElementId() { return elementId; }
    public void setElementId(int id) { elementId = id; }
    
    /**
     * Returns the position of the selected channel's time cycle in tcList, compared by identity;
     * with cycles [tc0, tc1] and the channel in tc1 it returns 1, and with no match it returns
     * tcList.size().
     */
    private synchronized int getCycleIndex() {
        int index = 0;
        Channel channel = (elementToChannel.values().toArray(new Channel[0]))[elementId];
        if (channel != null) {
            for (TimeCycle timeCycle : tcList) { 
                if (channel.getTimeCycle() == timeCycle)
                    return index;
                index++;
            }

        }
        return index;
    }
    
    /**
     * Returns the selected channel's index inside its own time cycle, or 0 when that cycle is not
     * in tcList.
     */
    private synchronized int getElementIndex() {
        int index = 0;
        Channel channel = (elementToChannel.values().toArray(new Channel[0]))[elementId];
        if (channel != null) {
            for (Iterator<TimeCycle> it1 = tcList.iterator(); it1.hasNext();) {
                TimeCycle timeCycle = it1.next();
                if (channel.getTimeCycle() == timeCycle) {
                    index = timeCycle.getChannelIndex(channel);
                    return index;
                }
            }
        }
        return index;
    }
    
    /**
     * Reverse of getCycleIndex and getElementIndex: the reply's cycle and channel numbers select a
     * channel, whose element name gives the new elementId.
     */
    private synchronized void setElementIdFromCycleIndex(int cycleIndex, int elementIndex) {
        TimeCycle tc = tcList.get(cycleIndex);
        Channel channel = tc.getChannelByIndex(elementIndex);
        ArrayList<String> elementNames = new ArrayList<String>();
        elementNames.addAll(elementToChannel.keySet());
        setElementId(elementNames.indexOf(channel.getElement().getName()));
    }

    /**
     * Builds the text shown in the combo box; element Key on channel 3 gives "Key(CH3)".
     */
    private String formatName(String elementName, String channelName) {
        return String.format("%s(CH%s)", elementName, channelName);
    }
    
    public synchronized String getElementName() {
        if (elementToChannel.size() == 0) {
            return "";
        }
        Channel channel = (elementToChannel.values().toArray(new Channel[0]))[elementId];
        return formatName(channel.getElement().getName(), channel.getName());
    }

    public synchronized Collection<String> getElementNames() {
        ArrayList<String> elementNames = new ArrayList<String>();
        Collection<Channel> channels = elementToChannel.values();
        for (Channel channel : channels) {
            elementNames.add(formatName(channel.getElement().getName(), channel.getName()));
        }
        return elementNames;
    }

    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent tpde) {
        if ((tpde.cmd == cmd) && (tpde.sensorId == sensor.getId())) {
            setElementIdFromCycleIndex(tpde.cycleNum, tpde.elementNum);
            return super.tuningParamDataEvent(tpde);
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == valueButton) {
            if (valueButton.isSelected())
                setCurrVal(1);
            else
                setCurrVal(0);
        } else if (e.getSource() == elementComboBox) {
            // setSelected on a JCheckBox fires no ActionEvent, so showing the newly selected
            // element's value does not write it back.
            setElementId(elementComboBox.getSelectedIndex());
            valueButton.setSelected(getCurrVal() == 1);
        } else if (e.getSource() == setAllButton) {
            setAll();
        }
    }

    /**
     * Frame layout: cmd, read 0 or write 1, sensor id, cycle number, channel number, value low and
     * high byte, then the 16-bit sum of bytes 0 to 6. Example: cmd 5, write, sensor 2, cycle 1,
     * channel 3, value 1 sum to 13, giving checksum bytes 13 and 0.
     */
    @Override
    protected byte [] createByteArray(boolean bRead) {
        byte[] byteArray = new byte[9];

        int cycleNumber = getCycleIndex();
        int elementNumber = getElementIndex();

        byteArray[0] = (byte)(cmd & 0xff);
        byteArray[1] = (byte)(bRead ? 0 : 1);
        byteArray[2] = (byte) (sensor.getId() & 0xff);
        byteArray[3] = (byte) (cycleNumber & 0xff);
        byteArray[4] = (byte) (elementNumber & 0xff);
        int val = getCurrVal();
        byteArray[5] = (byte)(val & 0xff);
        byteArray[5+1] = (byte)((val >> 8) & 0xff);
  
        // do checksum
        int checksum = 0;
        for (int i = 0; i < 7; i++) {
            checksum = checksum + (byteArray[i] & 0xff);
        }
        byteArray[7] = (byte)(checksum & 0xff);
        byteArray[7+1] = (byte)((checksum >> 8) & 0xff);

        return byteArray;
    }
    
    @Override
    public boolean writeValue() { 
        boolean bRet = true;
        // Sends one frame per element by stepping the selection, then puts elementId back on the
        // element shown in the box.
        for (int i = 0; i < elementComboBox.getItemCount(); i++) {
            setElementId(i);
            // Result is true only if every element's write succeeded; getCurrVal and
            // createByteArray index by elementId, so during this call they refer to element i.
            bRet &= super.writeValue();
        }
        // getSelectedIndex gives -1 when nothing is selected, and max keeps elementId at 0 in that
        // case.
        setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
        return bRet;
    }

    @Override
    public boolean readValue() { 
        boolean bRet = true;
        // Same element-by-element stepping as writeValue, with one read request for each element.
        for (int i = 0; i < elementComboBox.getItemCount(); i++) {
            setElementId(i);
            bRet &= super.readValue();
        }
        setElementId(Math.max(0, elementComboBox.getSelectedIndex()));
        return bRet;
    }
}
