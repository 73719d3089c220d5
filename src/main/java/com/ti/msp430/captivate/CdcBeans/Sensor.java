package com.ti.msp430.captivate.CdcBeans;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.DataView.Channel;
import com.ti.msp430.captivate.DataView.Electrode;
import com.ti.msp430.captivate.DataView.Element;
import com.ti.msp430.captivate.DataView.Port;
import com.ti.msp430.captivate.DataView.SensBlock;
import com.ti.msp430.captivate.DataView.TimeCycle;
import com.ti.msp430.captivate.HidEvents.SensorDataEvent;
import com.ti.msp430.captivate.HidEvents.SensorDataEventListener;
import com.ti.msp430.captivate.HidEvents.SensorDataQueue;
import com.ti.msp430.captivate.Tuning.ParamFactory;
import com.ti.msp430.captivate.Tuning.TuningParam;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sensor extends CdcBaseBean implements SensorDataEventListener {

	private static final long serialVersionUID = 1L;
	public enum CapMode {
		SELF, MUTUAL
	}
	public class TxRxCombination {
		public int tx = 0;
		public int rx = 0;
		public int cycles = 0;
		public int controllerPorts = 0;
		public boolean isPreferredSetting = false;
		public boolean isCurrentSetting = false;
		public String toString() {
			return String.format("Cycles: %2d, Controller Ports: %2d, TX: %2d, RX: %2d", cycles, controllerPorts, tx, rx);
		}
	}
	private CapMode capMode = CapMode.MUTUAL;
	private TreeMap<String, Element> elements = new TreeMap<String, Element>();
	private TreeMap<String, Electrode> electrodes = new TreeMap<String, Electrode>();
	
	protected TreeMap<String, TuningParam> tuningParams = null;

	protected int maxElements;
	protected int minElements;

	protected transient boolean maxCountErrorFlag = false;
	protected transient boolean negativeTouchDetectFlag = false;
	
	private transient CopyOnWriteArrayList<SensorPositionEventListener> positionListeners;


	public Sensor() {
		super();
		initTuningParams();
	}

	public void initTuningParams() {
		if (tuningParams == null) {
			tuningParams = new TreeMap<String, TuningParam>();
			ParamFactory.buildParameters(CdcDesignCenter.cdcinstance().getSensorDir()+"/SensorTuningParam.xml", this, tuningParams);
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	// When this object is cloned, the new sensor must not share the same elements and electrodes.
	// So, first do a clone in the base class to get all the other properties
	// from that routine, but then replace the elements, electrodes, and listeners
	public Object clone() {
		Sensor obj = (Sensor)super.clone();
		obj.elements = new TreeMap<String, Element>();
		obj.electrodes = new TreeMap<String, Electrode>();
		obj.positionListeners = new CopyOnWriteArrayList<SensorPositionEventListener>();

		// The copy is rebuilt from this sensor's counts, so it gets fresh electrodes and elements
		// that are not connected to any ports. The copy's fields still match the original, so the
		// mode is passed to force the rebuild branch.
		obj.configureSensorElements(
				capMode,
				getElements().size(),
				getElectrodes(Electrode.Direction.TX).size(),
				getElectrodes(Electrode.Direction.RX).size());	
		// This keeps any tuningParams map that the base clone copied across. A new map is built
		// only when the field is null.
		obj.initTuningParams();
		
		return obj; 		
	}
	
	
	protected void init() {
		super.init();
		initTuningParams();
		
		maxElements  = 64;
		minElements = 1;

		positionListeners = new CopyOnWriteArrayList<SensorPositionEventListener>();
		
		maxCountErrorFlag = false;
		negativeTouchDetectFlag = false;
	}
	

	
	@Override
	public boolean displayBeanName() {
		return true;
	}
	
	public int getPosition() {
		return 0;
	}
	
	public boolean isPressed() {
		return false;
	}
	
	public void setMaxCountErrorFlag(boolean flag) {
		maxCountErrorFlag = flag;
	}
	
	public boolean isMaxCountErrorFlag() {
		return maxCountErrorFlag;
	}

	public void setNegativeTouchDetectFlag(boolean flag) {
		negativeTouchDetectFlag = flag;
	}
	public boolean isNegativeTouchDetectFlag() {
		return negativeTouchDetectFlag;
	}
	
	public void addSensorPositionEventListener(SensorPositionEventListener spel) {	
		// Add and remove lock the list itself, so the check and the add happen as one step.
		List<SensorPositionEventListener> list = positionListeners;
		synchronized (list) {
			// Duplicates are ignored, so a listener is notified at most once per update.
			if (!list.contains(spel)) {
				list.add(spel);
			}
		}
	}
	

	public void removeSensorPositionEventListener(SensorPositionEventListener spel) {	
		List<SensorPositionEventListener> list = positionListeners;
		synchronized (list) {					
			if (list.contains(spel)) {
				list.remove(spel);
			}
		}
	}
	
	public TreeMap<String, TuningParam> getTuningParams() {
		return tuningParams;
	}
	
	public TreeMap<String, TreeMap<String, TuningParam>> getTuningParamsByGroup() {
		TreeMap<String, TreeMap<String, TuningParam>> results 
			= new TreeMap<String, TreeMap<String, TuningParam>>();
		
		Collection<TuningParam> params = tuningParams.values();
		for (TuningParam param : params) {
			String groupName = param.getGroup();
			TreeMap<String, TuningParam> group = results.get(groupName);
			if (group == null) {
				group = new TreeMap<String, TuningParam>();
				results.put(groupName, group);
			}
			group.put(param.getName(), param);
		}
		
		return results;
	}
	
	
	public TuningParam getParameter(String name) {
		TuningParam param = null;
		// A missing parameter is logged as an XML data error, and null is still returned.
		if (tuningParams != null) {
			param = tuningParams.get(name);
		}
		
		if (param == null) {
			StaticInfo.error(
					String.format("XML data error: TuningParam '%s' not found for sensor '%s'",
							name, getName()));
		}
	
		return param;
	}

	public int getParameterValue(String name) {
		int ret = 0;
		// Unlike getParameter, a missing name here quietly yields 0 instead of logging an error.
		TuningParam param = tuningParams.get(name);
		if (param != null) {
			ret =  param.getCurrVal();
		}
		return ret;
	}
	
	public int getProxThreshold() {
		return getParameterValue("Prox_Threshold");
	}
	

	
	public void setCapMode(CapMode val) {
		CdcDesignCenter.cdcinstance().setModified(true);
		capMode = val;
	}
	public void setCapMode(String string) {
		CdcDesignCenter.cdcinstance().setModified(true);
		// Strings other than "mutual" or "self" leave the mode unchanged, but they still mark the
		// design modified.
		if (string.equals("mutual"))
			capMode = CapMode.MUTUAL;
		else if (string.equals("self"))
			capMode = CapMode.SELF;
	}
	public CapMode getCapMode() {
		return capMode;
	}
	
	public int getMaxElements() {
		return maxElements;
	}

	public int getMinElements() {
		return minElements;
	}


	
	
	public TreeMap<String, Element> getElements() {
		return elements;
	}
	
	public Element getElement(String name) {
		return elements.get(name);
	}
	
	public Element getElementForTxRx(Electrode tx, Electrode rx) {
		for (Element currElement : elements.values()) {
			if (currElement.getRx() == rx && currElement.getTx() == tx) {
				return currElement;
			}
		}
		return null;
	}

	/**
	 * Get the electrodes of this sensor, sorted by name
	 * @return
	 */
	public TreeMap<String, Electrode> getElectrodes() {
		return electrodes;
	}
	
	
	/**
	 * Get a sorted collection of time cycles that contain channels from this sensor
	 * @return
	 */
	public Collection<TimeCycle> getTimeCycles() {
		TreeMap<String, TimeCycle> result = new TreeMap<String, TimeCycle>();

		// The controller's list is copied before iterating. Cycles are keyed by name, so the
		// result comes back sorted by name.
		Collection<TimeCycle> timeCycles = new ArrayList<TimeCycle>(Controller.instance().getTimeCycles());
		for (TimeCycle tc : timeCycles) {
			Collection<Channel> channels = tc.getChannels();
			for (Channel c : channels) {
				if (c.getElement().getSensor() == this) {
					result.put(tc.getName(), tc);
					break;
				}
			}

		}
		
		return result.values();
	}


	public TimeCycle getTimeCycleByIndex(int index) {
		Collection<TimeCycle> timeCycles = getTimeCycles();
		TimeCycle[] tcArray = timeCycles.toArray(new TimeCycle[0]);
		// A negative index is not checked and will throw.
		if (index < tcArray.length) {
			return tcArray[index];
		}
		else {
			return null;
		}
	}


	/**
	 * Get a collection of all the channels associated with this sensor
	 * @return
	 */
	public Collection<Channel> getChannels() {
		ArrayList<Channel> result = new ArrayList<Channel>();

		Collection<Channel> channels = Controller.instance().getChannels();
		for (Channel c : channels) {
			Element currElement = c.getElement();
			if (elements.containsValue(currElement)) {					
				result.add(c);
			}
		}
		
		return result;
	}
	

	public Electrode getElectrode(String name) {
		return electrodes.get(name);
	}
	
	public TreeMap<String, Electrode> getElectrodes(Electrode.Direction dir) {
		TreeMap<String, Electrode> result = new TreeMap<String, Electrode>();
		for (Electrode e : electrodes.values()) {
			if (e.getDirection() == dir) {
				result.put(e.getName(), e);
			}
		}
		return result;
	}
	
	/**
	 * Lists every TX/RX split that fits the controller's usable ports, and marks the preferred one
	 * and the one matching the current electrodes. The elements parameter shadows the elements
	 * field, so this.elements means the field here.
	 */
	public List<TxRxCombination> calcLegalTxRxCombinations(int elements, CapMode capMode) {
		if (0 == elements) {
			return null;
		}
		// Both counts come from the shared controller, and the results depend on them. If
		// parallelMeasurePorts is zero, the self-mode cycle division throws.
		int parallelMeasurePorts = Controller.instance().getSensBlockParallelPorts();
		int allowedPorts = Controller.instance().getUsablePorts();
		
		List<TxRxCombination> results = new ArrayList<Sensor.TxRxCombination>();
		
		TxRxCombination preferredOption = null;
		
		int currTx = getElectrodes(Electrode.Direction.TX).size();
		int currRx = getElectrodes(Electrode.Direction.RX).size();

		if (capMode == CapMode.SELF) {
			// Self mode  -- ignore the currentParallelPorts, they should be the same as elements
			int controllerPorts = elements;
			if (controllerPorts <= allowedPorts) {
				TxRxCombination currOption = new TxRxCombination();
				currOption.tx = 0;
				currOption.rx = elements;
				currOption.controllerPorts = controllerPorts;
				// Self mode needs ceiling division. For example, 5 elements on 4 parallel ports
				// gives 5/4 = 1, and the remainder bumps that to 2 cycles.
				currOption.cycles = controllerPorts / parallelMeasurePorts;
				if (controllerPorts % parallelMeasurePorts != 0) {
					currOption.cycles++;
				}
				currOption.isPreferredSetting = true; // There is only one option for this, so it's always preferred
				// In self mode this compares against the current element count only, because a
				// self sensor never has TX electrodes.
				currOption.isCurrentSetting = (this.elements.size() == elements);
				results.add(currOption);
			}
			else {
				// this sensor is not supportable because there are too many elements
				return null;
			}
		}
		else {
			// Mutual mode 
			if (elements < parallelMeasurePorts) {
				// only one TX, so it will be paired with elements RX
				TxRxCombination currOption = new TxRxCombination();
				currOption.tx = 1;
				currOption.rx = elements;
				currOption.controllerPorts = currOption.tx + currOption.rx;
				currOption.cycles = currOption.tx;
				currOption.isPreferredSetting = true; // There is only one option for this sensor
				currOption.isCurrentSetting = (currRx == currOption.rx && currTx == currOption.tx);
				results.add(currOption);
			}
			else {
				// Start at most RX elements, and go down to 1
				for (int startingRx = elements; startingRx >= 1; startingRx--) {
					// TX count is the ceiling of elements over RX so that every element gets a
					// TX/RX pair. For example, 10 elements with 4 RX gives 10/4 = 2, plus 1 for
					// the remainder, so 3 TX use 7 ports.
					int txCount = elements / startingRx;
					if (elements % startingRx != 0) {
						txCount++;
					}
					if (startingRx + txCount <= allowedPorts) {
						TxRxCombination currOption = new TxRxCombination();
						currOption.tx = txCount;
						currOption.rx = startingRx;
						currOption.controllerPorts = currOption.tx + currOption.rx;
						currOption.cycles = currOption.tx;
						currOption.isPreferredSetting = false;
						currOption.isCurrentSetting = (currRx == currOption.rx && currTx == currOption.tx);
						results.add(currOption);
						
						// The preferred option uses the fewest ports, and ties go to fewer TX,
						// which means fewer cycles. Exactly one entry in results is ever flagged
						// preferred.
						if (preferredOption == null) {
							currOption.isPreferredSetting = true;
							preferredOption = currOption;
						}
						else {
							// Is the current option better than the previous best?  If so, make it the preferred
							if (currOption.controllerPorts < preferredOption.controllerPorts) {
								currOption.isPreferredSetting = true;
								preferredOption.isPreferredSetting = false;
								preferredOption = currOption;
							}
							else if (currOption.controllerPorts == preferredOption.controllerPorts) {
								if (currOption.tx < preferredOption.tx) {
									currOption.isPreferredSetting = true;
									preferredOption.isPreferredSetting = false;
									preferredOption = currOption;
								}
							}
						}
					}
				} // different possible combos of RX
			}
		}
		// This can be empty in mutual mode when no split fits allowedPorts. It is null for zero
		// elements, or when self mode needs more ports than are allowed.
		return results;
	}
	
	// configure the electrodes and elements for this sensor and return true if possible
	public boolean configureSensorElements(
			CapMode capMode, 
			int elements, 
			int txElectrodes, 
			int rxElectrodes) {
		CdcDesignCenter.cdcinstance().setModified(true);

		// The modified flag was set above, so the design is marked changed even when this rejects
		// the request.
		if (capMode == CapMode.SELF && txElectrodes > 0) {
			// Error -- cannot have txElectrodes in SELF mode
			return false;
		}
		
		// Keep the current sensor if nothing has changed
		int currTxElectrodes = getElectrodes(Electrode.Direction.TX).size();
		int currRxElectrodes = getElectrodes(Electrode.Direction.RX).size();
		// A rebuild happens only if the mode or some count differs. Calling this with the same
		// values keeps the existing electrodes, elements and connections.
		if (capMode != this.capMode ||
				elements != getElements().size() || 
				txElectrodes != currTxElectrodes || 
				rxElectrodes != currRxElectrodes) {
			
			// Changing the sensor invalidates its connections to resources,
			// so delete all connections and clear the time cycles.
			Controller.instance().deleteConnections(this);
			Controller.instance().clearTimeCycles();


			setCapMode(capMode);
			electrodes.clear();
			this.elements.clear();
	
			// setCapMode already set this field. The plain assignment just repeats it.
			this.capMode = capMode;
			
			// Names use two-digit indexes, such as TX00 and RX03. The TreeMap keys then sort in
			// index order as long as there are at most 100 of each.
			for (int e = 0; e < txElectrodes; e++) {
				String name = String.format("TX%02d", e);
				Electrode electrode = new Electrode(this);
				electrode.setName(name);
				electrode.setDirection(Electrode.Direction.TX);
				electrodes.put(name, electrode);
			}
	
			for (int e = 0; e < rxElectrodes; e++) {
				String name = String.format("RX%02d", e);
				Electrode electrode = new Electrode(this);
				electrode.setName(name);
				electrode.setDirection(Electrode.Direction.RX);
				electrodes.put(name, electrode);
			}
			
			// Add the elements. Iterate over TX, then iterate over RX.
			int currTxIndex = 0;
			int currRxIndex = 0;
			// Elements fill RX first and then advance TX. For example, 2 TX and 3 RX give E00 =
			// TX00/RX00, E02 = TX00/RX02 and E03 = TX01/RX00. When elements exceed tx*rx, the
			// lookups past the last TX return null.
			for (int e = 0; e < elements; e++) {
				String name = String.format("E%02d", e);
				Element element = new Element(this);
				element.setName(name);
				if (this.capMode == CapMode.MUTUAL) {
					// Self-mode elements get no TX. Callers are refused earlier if they pass
					// txElectrodes > 0 with SELF.
					element.setTx(electrodes.get(String.format("TX%02d", currTxIndex)));
				}
				element.setRx(electrodes.get(String.format("RX%02d", currRxIndex)));
				this.elements.put(name, element);
				
				currRxIndex++;
				if (currRxIndex == rxElectrodes) {
					currRxIndex = 0;
					currTxIndex++;
				}
			}
			
			// Tells the GUI that the sensor's structure changed.
			guiEventNotify(3);
		}
		
		return true;
	}
	
	/**
	 * Creates the time cycles and their channels for this sensor
	 * from the electrode/port assignments.
	 * 
	 * Self-cap and mutual-cap are handled separately.
	 * 
	 * Returns the next free channel index  
	 */
	public int calcCycles(Controller controller,
			int startingChannelIndex, 
			HashMap<Electrode, Port> electrodePorts,
			HashMap<Port, ArrayList<Electrode>> portElectrodes,
			ArrayList<String> errorTextList) {

		int currChannelIndex = startingChannelIndex;
		
		// Separate the list of ports into sens blocks for the current sensor (parallel ports)
		TreeMap<String, TreeMap<String, Port>> sensBlockPorts = new TreeMap<String, TreeMap<String, Port>>();
		// Groups this sensor's ports by sens block name. TreeMaps keep both the blocks and the
		// ports in name order, so cycle and channel numbering stays the same from run to run.
		Collection<Port> portElectrodesKeys = portElectrodes.keySet();
		for (Port p : portElectrodesKeys) {
			ArrayList<Electrode> es = portElectrodes.get(p);
			for (Electrode electrode : es) {
				// Is this port on the current sensor?
				if (electrode.getSensor() == this) {						
					String currSensBlockName = p.getSensBlock().getName();
					if (sensBlockPorts.get(currSensBlockName) == null) {
						sensBlockPorts.put(currSensBlockName, new TreeMap<String, Port>());
					}
					sensBlockPorts.get(currSensBlockName).put(p.getName(),p);
				}
			}
		}

		int currCycle = 0;
		
		if (capMode == CapMode.SELF) {
			// One time cycle per sens block parallel Rx electrode (doesn't have its own TX sens block)
			Set<String> blockNames = sensBlockPorts.keySet();
			for (String blockName : blockNames) {
									
				SensBlock currBlock = controller.getSensBlock(blockName);
								
				// Create a new time cycle
				TimeCycle timeCycle = new TimeCycle();
				// Cycle names are the sensor name plus a running two-digit counter shared by self
				// and mutual mode, for example "S_C00".
				timeCycle.setName(String.format("%s_C%02d", getName(), currCycle++));	
				// The TX controller Port is null
				timeCycle.setTxControllerPort(null);
				controller.addTimeCycle(timeCycle);
				
				// Using all the ports in the current block, find the electrode.
				// A port may carry more than one electrode.
				TreeMap<String, Port> currPortEntry = sensBlockPorts.get(currBlock.getName());
				Collection<Port> currPorts = currPortEntry.values();
				for (Port port : currPorts) {				
					ArrayList<Electrode> electrodes = portElectrodes.get(port);
					for (Electrode electrode : electrodes) {
						// Is this electrode on the current sensor?
						if (electrode.getSensor() == this) {
							// Each self-mode electrode is expected to carry at least one element.
							// An electrode with none makes this index throw.
							Element element = (Element)electrode.getElements().toArray()[0];

							// Create CDC channels for all elements present
							// and map elements to channels
							Channel channel = new Channel(timeCycle);
							channel.setName(Integer.toString(currChannelIndex));
							currChannelIndex++;
							channel.setElement(element);
							channel.setPort(port);
							timeCycle.addChannel(channel);
						}						
					}
				}
			}
		}
		else {
			// CapMode.MUTUAL, one CDC time cycle per sens block parallel RX port, per TX sens block port
			Collection<Electrode> txElectrodes = getElectrodes(Electrode.Direction.TX).values();
			for (Electrode txElectrode : txElectrodes) {
				// Is this electrode on a port?
				Port txPort = electrodePorts.get(txElectrode);
				// TX electrodes with no assigned port produce no cycles. In the same way, RX
				// elements without a port are skipped below.
				if (txPort != null) {
					txPort.getSensBlock();
					
					// What RX ports are paired with this TX?
					TreeMap<String, TreeMap<String, Element>> rxElectrodesPerSensBlock = new TreeMap<String, TreeMap<String, Element>>();
					Collection<Element> txElements = txElectrode.getElements();
					for (Element rxElement : txElements) {
						Port rxPort = electrodePorts.get(rxElement.getRx());
						if (rxPort != null) {
							String rxBlockName = rxPort.getSensBlock().getName();
							if (rxElectrodesPerSensBlock.get(rxBlockName) == null) {
								rxElectrodesPerSensBlock.put(rxBlockName, new TreeMap<String, Element>());
							}
							// Keyed by element name to keep the elements sorted
							TreeMap<String, Element> blockElements = rxElectrodesPerSensBlock.get(rxBlockName);
							blockElements.put(rxElement.getName(),rxElement);
														
						}
					}
					Collection<TreeMap<String, Element>> regroupedElements = rxElectrodesPerSensBlock.values();
					// Each TX port gets one cycle per RX sens block, so only RX electrodes in the
					// same block are measured together in a cycle.
					for (TreeMap<String, Element> blockElements : regroupedElements) {
						// Create a new time cycle
						TimeCycle timeCycle = new TimeCycle();
						timeCycle.setName(String.format("%s_C%02d", getName(), currCycle++));						
						// The TX controller Port is the port of the TX electrode
						timeCycle.setTxControllerPort(txPort);
						controller.addTimeCycle(timeCycle);
						
						Collection<Element> rxElements = blockElements.values();
						for (Element e : rxElements) {
							Port rxPort = electrodePorts.get(e.getRx());
							
							// Create CDC channels for all elements present
							// and map elements to channels
							Channel channel = new Channel(timeCycle);
							channel.setName(Integer.toString(currChannelIndex));
							currChannelIndex++;
							channel.setElement(e);
							channel.setPort(rxPort);
							timeCycle.addChannel(channel);
						}

					}
				}
			} // for each TX electrode
		}
		
		// Parameters are re-initialized after the cycles exist, because their values may depend on
		// the new channel layout.
		updateTuningParams();
		
		// The caller passes this return value as the starting index for the next sensor, so
		// channel names stay unique across sensors.
		return currChannelIndex;
	}
	
	public void updateTuningParams() {
		CdcDesignCenter.cdcinstance().setModified(true);
		Collection<TuningParam> tps = tuningParams.values();
		for (TuningParam param : tps) {
			param.initParameter();
		}
	}
	
	public boolean validateStatus(ArrayList<String> errorTextList)
	{
		boolean ret = true;
		
		// Validate the settings from sensor perspective
		ret = true;

		// Currently there are no sensor settings to validate

		return ret;
	}
	
	/**
	 * The electrode names are used as input names here so that this block
	 * can associate itself with a sensor's electrodes and elements...
	 */
	protected String[] getInputNames() {
		// Input order follows the TreeMap keys: all "RX.." names sort before all "TX.." names. The
		// side and index arrays below use this same order.
		return electrodes.keySet().toArray(new String[0]);
	}

	protected int[] getInputTypes() {
		int[] types = new int[electrodes.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = 5;
		return types;
	}

	protected String[] getInputSides() {
		if (electrodes == null) {
			return null;
		}
		String[] sides = new String[electrodes.size()];
		int i = 0;
		for (Electrode electrode : electrodes.values()) {
			if (electrode.getDirection() == Electrode.Direction.TX) {
				sides[i] = "right";
			}
			else {
				sides[i] = "left";
			}
			i++;
		}
		return sides;
	}
	
	protected int[] getInputSideIndexes() {
		if (electrodes == null) {
			return null;
		}
		int indexes[] = new int[electrodes.size()];
		int currTxIndex = 0;
		int currRxIndex = 0;
		int i = 0;
		for (Electrode electrode : electrodes.values()) {
			if (electrode.getDirection() == Electrode.Direction.TX) {
				// TX and RX have separate counters, so each side is numbered from 0.
				indexes[i] = currTxIndex++;
			}
			else {
				indexes[i] = currRxIndex++;
			}
			i++;
		}
		return indexes;
	}


	// #####################################################################################
	/** Implement SensorDataEventListener interface -- reads the 
	 *  error flags of this sensor from "event.dataBuf[3]"
	 *  **/
	public synchronized boolean sensorDataEvent(SensorDataEvent sde) {
		if (sde.eventType == SensorDataEvent.DATA_EV) {
			if (sde.id == getId()) {
				// Save the raw value
				int value = sde.dataBuf[3];
				
				// Out of range flag errors, in different locations in the code
				if ((value & 0x10) != 0) {
					setNegativeTouchDetectFlag(true);
				}
				if ((value & 0x40) != 0) {
					setMaxCountErrorFlag(true);
				}
				// Returns true only for type-0 events whose id matches this sensor.
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized void sensorDataUpdate() {
		// When this event is called, do something to let listeners know that the sensor data was updated
		SensorPositionEvent spe = new SensorPositionEvent();
		spe.sensor = this;
		List<SensorPositionEventListener> list = Collections.synchronizedList(positionListeners);
		synchronized (list) {
			for (SensorPositionEventListener spel : list) {
				spel.sensorPositionEvent(spe);
			}
		}
	}

	// #####################################################################################
	// Add this sensor as listener for sensor data events
	public void addNotify() {
		SensorDataQueue.addListener(this);
	}
	
	// #####################################################################################
	// Remove this sensor as listener for sensor data events
	public void removeNotify() {
		// Removing the sensor drops its controller connections before it stops listening for data.
		Controller.instance().deleteConnections(this);
		SensorDataQueue.removeListener(this);
	}
}
