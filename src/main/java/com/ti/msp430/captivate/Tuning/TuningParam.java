package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.DesignCenter.DesignCenter;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEventListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Defines default Tuning Parameter Class.
 * Provides Base Definition for Tuning Parameters to add functionality.
 *
 */
public class TuningParam implements Serializable, TuningParamSetValueEventListener, TuningParamDataEventListener {
    //
    // Tuning Param Type
    public enum DisplayMode { PRIVATE, ADVANCED, BASIC };
    public enum SensorType {ALL, MUTUAL_ONLY, SELF_ONLY};

    //
    // Class data
    //  transient so gui components are not serialized,
    // not exported to config file.
    //
    protected transient JEditorPane helpPane;
    protected transient JPanel topPanel;            // GUI panel
    protected String name;                          // Name displayed on control
    protected String description;                   // Description displayed as pop-up
    protected boolean readOnly;
    //  Contains list of element values for drop down list.
    //  Key is string to be displayed, value is parameter value
    //  Ex. Low: 2
    //      Medium: 4
    //      High: 6....
    protected LinkedHashMap<String, Integer> valueMap;
    //  Order in which the parameter is displayed within its group
    protected int displayOrder;
    protected int      cmd;                         // HID command sent to device to read value
    protected int      maxVal;                      // Maximum allowed value
    protected int      minVal;                      // Minimum allowed value
    protected int      defaultMaxVal;               // Default maximum allowed value
    protected int      defaultMinVal;               // Default minimum allowed value
    protected int defaultVal;                       // Default value
    protected int currVal;                          // Current value
    protected boolean waiting;                      // Currently reading value waiting on USB
    protected String groupName;
    protected DisplayMode displayMode;
    protected SensorType sensorType;
    //  Other tuning parameters notified when the value changes
    private ArrayList<TuningParamSetValueEventListener> setValueListeners;
    //  transient and initialized on startup...otherwise notify listeners fails after serialization
    private transient ArrayList<TuningParamSetValueEventListener> guiSetValueListeners;
    //  UID generated for this version of tuning parameter
    private static final long serialVersionUID = 1L;

    /**
     * TuningParam()
     * Constructor for tuning param class.
     * Allows name, help description, range...
     */
    public TuningParam( String name, String description, int cmd, int minVal, int maxVal, int defaultVal){
        this.name = name;
        // The description is wrapped in HTML so Swing renders it as HTML in the pop-up.
        this.description = "<html><body>"+description+"</body></html>";
        this.cmd = cmd;
        this.maxVal = maxVal;
        this.minVal = minVal;
        this.defaultMaxVal=maxVal;
        this.defaultMinVal=minVal;
        this.defaultVal = defaultVal;
        this.currVal = this.defaultVal;
        this.displayOrder = 0;
        this.groupName="Tuning";
        // Default to basic level....and allow parameters to change
        this.displayMode=DisplayMode.BASIC;
        //supports all sensor orientations
        this.sensorType=SensorType.ALL;
        //initialize remaining members
        waiting = false;
        topPanel = null;
        helpPane = null;
        setValueListeners=new ArrayList<TuningParamSetValueEventListener>();
        guiSetValueListeners=new ArrayList<TuningParamSetValueEventListener>();
    }

    // Overriden readObject function to reinitialize serializable objects
    // and properly set transient objects
    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException{
        //initialize defaults in case these are not in save file
        this.groupName="Tuning";
        // These defaults are set before defaultReadObject so that saved files lacking these fields
        // still get them, while fields present in the file overwrite them.
        this.displayMode=DisplayMode.BASIC;
        this.sensorType=SensorType.ALL;
        this.readOnly=false;
        s.defaultReadObject();
        // Transient fields come back null after deserialization; the GUI listener list must be
        // rebuilt or notifyListeners would fail. setValueListeners is serialized and restored from
        // the file.
        topPanel = null;
        guiSetValueListeners=new ArrayList<TuningParamSetValueEventListener>();
    }

    public void clearGui(){
        // Throws if called before getPanel has created the panel.
        topPanel.removeAll();
    }
    /**
     * Resets range and current value to defaults when forced
     */
    public void initDataVals(boolean forceListeners){
        // With false nothing is reset. With true, range and value go back to defaults, and
        // setCurrVal notifies listeners only if the value changes.
        if(forceListeners){
          setMinVal(defaultMinVal);
          setMaxVal(defaultMaxVal);
          setCurrVal(defaultVal);
        }
    }


    /**
     * Initializes the parameter; base implementation only resets data values
     */
    public void initAll(boolean newGui){
        initDataVals(newGui);
    }

      /**
     * Initializes the parameter depending on whether its panel is visible
     */
    public void initParameter(){
        // Subclasses may override initAll; here both branches pass false, so the base class resets
        // nothing.
        if(topPanel!=null && topPanel.isVisible()){
            initAll(false);
        }else{
            initDataVals(false);
        }
    }
    /**
     * Returns Panel to be laid out to user interface
    */
    public JPanel getPanel(){
        // The panel is created once and reused on later calls.
        if (topPanel == null){
            //create top panel
            topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS)); 
        }
        return topPanel;
    }
    /**
     * Returns ParamLinkLabel to be laid out to user interface
     * @return param name label
     */
    protected ParamLinkLabel getNameLabel() {
        return new ParamLinkLabel(getName(), description, helpPane  );
    }

    /**
     * getName
     * Getter function to retrieve parameter name
     * @return name
     */
    public String getName() {
        return name;
    }

    public void setHelpPane(JEditorPane helpPane){
        this.helpPane = helpPane;
    }
  public void setMode(String mode){
        // Unknown mode strings fall back to BASIC; a null string throws.
        displayMode=DisplayMode.BASIC;
        if(mode.equals("ADVANCED")){
            displayMode=DisplayMode.ADVANCED;
        }else if(mode.equals("PRIVATE")){
            displayMode=DisplayMode.PRIVATE;
        }else if(mode.equals("BASIC")){
            displayMode=DisplayMode.BASIC;
        }
  }

  public TuningParam.DisplayMode getMode(){
      return displayMode;
  }

    public void setReadOnly(boolean readonly){
        this.readOnly=readonly;
    }
    
    public boolean getReadOnly(){
        return this.readOnly;
    }

  public boolean isParamDisplayable(){
      // show basic parameters and advanced parameters if design center mode is set to advanced
      if( displayMode==DisplayMode.BASIC || (displayMode==DisplayMode.ADVANCED && DesignCenter.instance().isShowAdvancedMode()) ){
          return true;
      }
      return false;
  }

  public void setSensorType(String sensorType){
      // Unknown strings fall back to ALL; a null string throws.
      this.sensorType=SensorType.ALL;
      if(sensorType.equals("ALL")){
          this.sensorType=SensorType.ALL;
      }else if(sensorType.equals("MUTUAL_ONLY")){
          this.sensorType=SensorType.MUTUAL_ONLY;
      }else if(sensorType.equals("SELF_ONLY")){
          this.sensorType=SensorType.SELF_ONLY;
      }
  }

  public SensorType getSensorType(){
      return this.sensorType;
  }

  public void setGroup(String groupName){
      this.groupName=groupName;
  }

  public String getGroup(){
      return this.groupName;
  }
  public void setValueMap(LinkedHashMap<String, Integer> valueMap){
    this.valueMap=valueMap;
  }

  public LinkedHashMap<String, Integer> getValueMap(){
      return valueMap;
  }
  // get key name value used for current value.
  public String getValueMapForValue(){
      String key=null;
      if(valueMap!=null){
          for( Object oKey:valueMap.keySet() ){
              key=(String) oKey;
              // The first key whose mapped value equals currVal is returned; null when there is no
              // map or no match.
              if(valueMap.get(key).equals(currVal)){
                  return key;
              }
          }
      }
      return null;
  }

  // get the index for the key for the value
  protected Integer getKeyIndexForValue(int value){
      Integer index=null;
      String key=null;
      if(valueMap!=null){
          int idx=0;
          for( Object oKey:valueMap.keySet() ){
              key=(String) oKey;
              // Returns the 0-based position in insertion order of the first key mapped to value,
              // or null; e.g. Low:2, Medium:4, High:6 with value 4 gives 1.
              if(valueMap.get(key).equals(value)){
                  index=new Integer(idx);
                  return index;
              }
              idx+=1;
          }
      }
      return index;
  }
  
  public int getDisplayOrder(){
      return displayOrder;
  }
  public void setDisplayOrder(int dispOrder){
      displayOrder=dispOrder;
  }
    public int getMinVal(){
        return minVal;
    }
    public void setMinVal(int val){
        minVal=val;
    }

    public int getMaxVal(){
        return maxVal;
    }
    public void setMaxVal(int val){
        maxVal=val;
    }

    public int getCurrVal(){ 
        return currVal;
    }
    public void setCurrVal(int val){ 
        // Equal values are ignored, so neither the modified flag nor the listeners fire; this also
        // stops two parameters listening to each other from looping on the same value.
        if(val!=currVal){
            //only set modified if value is being changed
            CdcDesignCenter.cdcinstance().setModified(true);
            currVal=val;
            notifyListeners();
        }
    }

    public boolean isWaiting(){
        return waiting;
    }

    public void setIsWaiting(boolean isWaiting){
        waiting = isWaiting;
    }
    protected void sendHidCommand(byte[] data){
        if(StaticInfo.getDebug()>=1){
            String DebugString= getName()+ " Sending:  ";
            for(int i=0;i<data.length;i++){
                int unsigned= data[i] & 0x00FF;
                DebugString+= " "+Integer.toString(unsigned,16);
            }
            StaticInfo.debug( DebugString ,1);
        }
        CdcDesignCenter.cdcinstance().getHidInterface().sendData(data);
    }
    protected byte[] createByteArray(boolean read){
        byte[] data = new byte[9];
        // Frame is 9 bytes: cmd, read/write flag, three 0xFF filler bytes, value low byte, value
        // high byte, then a 16-bit checksum; only the low 8 bits of cmd are sent.
        data[0] = (byte)(( (this.cmd)& 0x0FF ));    //Command of the parameter
        data[1] = (byte)((((read?0:1)))& 0x0FF ); //0 = read, 1 = write
        data[2] = (byte)(((0xFF))& 0x0FF );
        data[3] = (byte)(((0xFF))& 0x0FF );
        data[4] = (byte)(((0xFF))& 0x0FF );
        // Only the low 16 bits of currVal go out, so values outside 0..65535 are truncated; e.g.
        // 300 (0x12C) is sent as 0x2C then 0x01.
        data[5] = (byte)(( (getCurrVal()))& 0x0FF );       //value low byte
        data[6] = (byte)(( (getCurrVal()>>8))& 0x0FF );       //value high byte

        //Compute checksum
        int checksum = 0;

        // Checksum is the unsigned sum of bytes 0..6, sent low byte first; e.g. cmd 0x10, write,
        // value 300 gives 0x10+0x01+3*0xFF+0x2C+0x01 = 0x339, sent as 0x39, 0x03.
        for (int i = 0; i < 7; i++){
            checksum += (0x00FF & data[i]);
        }

        data[7] = (byte)( (checksum)& 0x0FF );
        data[8] = (byte)( (checksum>>8)& 0x0FF );
        return data;
    }
    public boolean writeValue(){
        // Nothing is sent when the HID interface is not connected; false tells the caller the
        // write was skipped.
        if(CdcDesignCenter.cdcinstance().getHidInterface().isConnected()){
            setIsWaiting(true);
            byte[] data = createByteArray(false);
            sendHidCommand(data);
            try {
                // The 50 ms pause spaces commands sent one after another; waiting stays true until
                // a matching reply arrives in tuningParamDataEvent.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(TuningParam.class.getName()).log(Level.SEVERE, null, ex);
            }
            return true;
        }else{
            return false;
        }
    }

    public boolean readValue(){
        // Unlike writeValue, no connection check is made here, and the method always returns true.
        setIsWaiting(true);
        byte[] data = createByteArray(true);
        sendHidCommand(data);
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Logger.getLogger(TuningParam.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /**
     * listens for hid returns of this tuning param
     * @param hidData
     * @return true if the event was for this parameter
     */
    @Override
    public boolean tuningParamDataEvent(TuningParamDataEvent hidData){        
        // Replies are matched only by command, so a reply for another parameter with the same cmd
        // would also be taken here.
        if( hidData.cmd == cmd){
           
            // done waiting received information
            setIsWaiting(false);
            //notify gui if value is different
            //this will set the modified flag unable to detect initial value
            if( getCurrVal()!=hidData.value ){
                // A reply that differs from the local value goes through setCurrVal, which marks
                // the design modified and notifies listeners even when the first value is read.
                setCurrVal(hidData.value);
            }
            if(StaticInfo.getDebug()>=1){
                String DebugString = getName()+ " Received: ";
                byte data[] = hidData.toByteArray();
                for(int i=0;i<data.length;i++){
                    int unsigned= data[i] & 0x00FF;
                    DebugString+= " "+Integer.toString(unsigned,16);
                }

                StaticInfo.debug( DebugString ,1);
            }
            // event processed
            return true;        
        }
        // not for this message
        return false;
    }

    @Override
    public void tuningParamDataUpdate(){

    }

    public void addTuningParamSetValueEventListener(TuningParamSetValueEventListener l) {
        // Listeners that are tuning parameters are kept in the serialized list; all others are
        // treated as GUI listeners and kept only in the transient list. Adding the same listener
        // twice has no effect.
        if(l instanceof TuningParam){
            if(!setValueListeners.contains(l)){
                setValueListeners.add(l);
            }
        }else{
            if(!guiSetValueListeners.contains(l)){
                guiSetValueListeners.add(l);
            }
        }
    }

    public void removeTuningSetValueEventListener(TuningParamSetValueEventListener l) {
        if(l instanceof TuningParam){
            if(setValueListeners.contains(l)){
                setValueListeners.remove(l);
            }
        }else{
            if(guiSetValueListeners.contains(l)){
                guiSetValueListeners.remove(l);
            }
        }

    }
    protected void notifyListeners() {
        // Notify all param listeners of the new value
        TuningParamSetValueEvent evt= new TuningParamSetValueEvent();
        evt.tuningParam=this;
        //  inform param listeners
        for(TuningParamSetValueEventListener l : setValueListeners){
            l.tuningParamSetValueEvent(evt);
        }
        // inform gui
        for(TuningParamSetValueEventListener l : guiSetValueListeners){
            l.tuningParamSetValueEvent(evt);
        }
    }

    /**
    * tuningParamSetValueEvent
    * listens for updates or changes made by other objects to this param
    * and updates its values
    * @param evt TuningParamSetValueEvent
    */
    @Override
    public void tuningParamSetValueEvent(TuningParamSetValueEvent evt){
        // placeholder to be overridden by objects deriving from tuningparam class.
    }
    
}
