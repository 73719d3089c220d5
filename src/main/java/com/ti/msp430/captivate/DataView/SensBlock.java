package com.ti.msp430.captivate.DataView;

import java.util.Collection;
import java.util.TreeMap;

/**
 * This class represents a sensing block and the ports belonging to it.
 */
public class SensBlock extends DataViewObj
{
    private static final long serialVersionUID = 1L;

    /**
     * Ports belonging to this sensing block, keyed by port name
     */
    private TreeMap<String, Port> ports;

    /**
     * Instantiate the object with no ports
     */
    public SensBlock()
    {
        ports = new TreeMap<String, Port>();
    }

    /**
     * This method is used to initialize non-serializable data members for a new instance of this class.
     */
    @Override
    protected void init()
    {
        super.init();
    }

    public void addPort(final Port port)
    {
        // Keyed by port name, so a same-named port replaces the earlier one, whose back-reference
        // is left unchanged.
        ports.put(port.getName(), port);
        port.setSensBlock(this);
    }

    public void removePort(final Port port)
    {
        ports.remove(port.getName());
        // Clears the back-reference even if this port was not in the map.
        port.setSensBlock(null);
    }

    public Collection<Port> getPorts()
    {
        return ports.values();
    }
}
