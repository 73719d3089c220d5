package com.ti.msp430.captivate.DataView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * This class holds the pin layout of a chip package
 */
public class DevicePackage extends DataViewObj
{

    private static final long serialVersionUID = 1l;

    /**
     * Map of all pins on for a chip side. ('left', 'right', 'bottom', 'top') [String pin names]
     */
    private TreeMap<String, ArrayList<String>> pins;

    /**
     * Create a new, empty Pin list object
     */
    public DevicePackage()
    {
        pins = new TreeMap<String, ArrayList<String>>();
    }

    /**
     * Create a new PinList object with pin definitions from the XML devicePkgDescription element.
     * Each side element holds the space separated pin names of that side.
     * @param element
     */
    public DevicePackage(final org.jdom2.Element element)
    {
        // Name is read before pins so a package with no side elements still carries its name.
        setName(element.getChildText("name"));

        pins = new TreeMap<String, ArrayList<String>>();
        String[] knownEdges = { "left", "bottom", "right", "top" };
        for(String edgeName: knownEdges)
        {
            if(element.getChildText(edgeName) != null)
            {
                // Consecutive spaces yield empty pin names in the list.
                String[] edgePins = element.getChildText(edgeName).split(" ");
                ArrayList<String> pinsFound = new ArrayList<String>();
                pinsFound.addAll(Arrays.asList(edgePins));
                // Sides with no element are absent from the map, so getPins returns null for them.
                pins.put(edgeName, pinsFound);
            }
        }
    }

    /**
     * Return the list of pins for the named side of the device.
     *
     * @param whichSide (string) name of the side to retrieve, currently "top", "bottom", "left", "right"
     * @return
     */
    public ArrayList<String> getPins(final String whichSide)
    {
        if(this.pins == null)
        {
            return null;
        }
        return this.pins.get(whichSide);
    }

    /**
     * Return the name of the side of the chip where the given pin exists.
     * @param pinName
     * @return
     */
    public String getSideForPin(final String pinName)
    {
        if(this.pins != null)
        {

            // Keys are iterated alphabetically, so a pin listed on two sides reports the first in
            // that order.
            for(String whichSide: this.pins.keySet())
            {
                ArrayList<String> pinsFound = this.pins.get(whichSide);
                if(pinsFound.contains(pinName))
                {
                    return whichSide;
                }
            }
        }

        return null;
    }
}
