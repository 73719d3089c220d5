package com.ti.msp430.captivate.Tuning;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.CdcBeans.CdcBaseBean;
import com.ti.msp430.captivate.CdcBeans.Sensor;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Builds tuning parameters from a parameter file. The file holds one {@code <param>} element per
 * parameter under any root element:
 * <pre>
 * &lt;param&gt;
 *   &lt;name&gt;Conversion_Count&lt;/name&gt;   map key and label
 *   &lt;type&gt;int&lt;/type&gt;                int, bool or command
 *   &lt;scope&gt;sensor&lt;/scope&gt;           controller, sensor, element or element_noise_immunity (int only)
 *   &lt;cmd&gt;0x86&lt;/cmd&gt;                 command byte (Integer.decode)
 *   &lt;default&gt;100&lt;/default&gt;           int, or true/false for bool; default 0
 *   &lt;min&gt;1&lt;/min&gt; &lt;max&gt;1023&lt;/max&gt;     int only; default 0 and 65535
 *   &lt;description&gt;...&lt;/description&gt;  HTML fragment
 *   optional: &lt;group&gt;, &lt;displayOrder&gt;, &lt;mode&gt; (BASIC, ADVANCED, PRIVATE),
 *   &lt;sensorType&gt; (ALL, MUTUAL_ONLY, SELF_ONLY), &lt;readOnly&gt; (true/false),
 *   &lt;values&gt; with &lt;option name="Label" value="0"/&gt; entries for a drop-down list,
 *   &lt;frequencies&gt; with the same entries (required for element_noise_immunity)
 * &lt;/param&gt;
 * </pre>
 */
public final class ParamFactory {

    private ParamFactory() {
    }

    /**
     * Adds the parameters of the file to params, keyed by name; an entry of the same name is
     * replaced. Sensor and element scopes need a Sensor owner. Errors are reported, not thrown.
     */
    public static void buildParameters(String xmlPath, CdcBaseBean owner, TreeMap<String, TuningParam> params) {
        // A missing file is reported and leaves params unchanged.
        File xmlFile = new File(xmlPath);
        if (!xmlFile.exists()) {
            StaticInfo.error("Tuning parameter file not found: " + xmlFile.getAbsolutePath());
            return;
        }
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            Element root = builder.build(xmlFile).getRootElement();
            for (Element e : root.getChildren("param")) {
                TuningParam param = buildParameter(e, owner);
                if (param != null) {
                    // Parameters built before a failure stay in params.
                    params.put(param.getName(), param);
                }
            }
        } catch (IOException | JDOMException | NumberFormatException ex) {
            // A bad number anywhere stops reading the rest of the file.
            StaticInfo.error("Cannot read tuning parameter file " + xmlFile.getAbsolutePath() + ": " + ex.getMessage());
        }
    }

    private static TuningParam buildParameter(Element e, CdcBaseBean owner) {
        String name = e.getChildTextTrim("name");
        String type = e.getChildTextTrim("type");
        String scope = e.getChildTextTrim("scope");
        String desc = e.getChildTextTrim("description");
        if (desc == null) {
            desc = "";
        }
        // A param without name or cmd is reported and skipped; the others are still read.
        if (name == null || e.getChild("cmd") == null) {
            StaticInfo.error("Tuning parameter without name or cmd: " + name);
            return null;
        }
        // Integer.decode accepts decimal, 0x hex and leading-0 octal, e.g. "0x86" gives 134 and
        // "010" gives 8.
        int cmd = Integer.decode(e.getChildTextTrim("cmd"));
        String def = e.getChildTextTrim("default");
        // Only "true" in any case or "1" gives true; any other text, or no default at all, gives
        // false.
        boolean defBool = "true".equalsIgnoreCase(def) || "1".equals(def);
        // For bool the default is not parsed as an int, so "true" does not throw
        // NumberFormatException.
        int defVal = "bool".equals(type) ? 0 : getInt(e, "default", 0);
        int min = getInt(e, "min", 0);
        // 0xFFFF is the largest value the 16-bit value field of a frame carries.
        int max = getInt(e, "max", 0xFFFF);

        TuningParam param = null;
        // A missing type or scope appears as "null" in kind and ends in the error branch.
        String kind = type + "/" + scope;
        if (kind.equals("int/controller")) {
            param = new IntTuningParam(name, desc, defVal, min, max, cmd);
        } else if (kind.equals("int/sensor")) {
            // An owner that is not a Sensor throws ClassCastException, which the catch in
            // buildParameters does not cover.
            param = new IntSensorTuningParam(name, desc, defVal, min, max, cmd, (Sensor) owner);
        } else if (kind.equals("int/element")) {
            param = new IntElementTuningParam(name, desc, defVal, min, max, cmd, (Sensor) owner);
        } else if (kind.equals("int/element_noise_immunity")) {
            IntElementNoiseImmunityTuningParam ni =
                    new IntElementNoiseImmunityTuningParam(name, desc, defVal, min, max, cmd, (Sensor) owner);
            // Without a frequencies element the options map is empty.
            ni.setFrequencyOptions(getOptions(e, "frequencies"));
            param = ni;
        } else if (kind.equals("bool/controller")) {
            param = new BoolTuningParam(name, desc, cmd, defBool);
        } else if (kind.equals("bool/sensor")) {
            param = new BoolSensorTuningParam(name, desc, cmd, defBool, (Sensor) owner);
        } else if (kind.equals("bool/element")) {
            param = new BoolElementTuningParam(name, desc, cmd, defBool, (Sensor) owner);
        } else if (kind.equals("command/controller")) {
            param = new CommandTuningParam(name, desc, cmd);
        } else if (kind.equals("command/sensor")) {
            param = new CommandSensorTuningParam(name, desc, cmd, (Sensor) owner);
        } else {
            StaticInfo.error("Tuning parameter '" + name + "': unknown type/scope " + kind);
            return null;
        }

        if (e.getChild("group") != null) {
            // An empty group element sets an empty group name.
            param.setGroup(e.getChildTextTrim("group"));
        }
        param.setDisplayOrder(getInt(e, "displayOrder", 0));
        if (e.getChild("mode") != null) {
            param.setMode(e.getChildTextTrim("mode"));
        }
        if (e.getChild("sensorType") != null) {
            param.setSensorType(e.getChildTextTrim("sensorType"));
        }
        // A missing readOnly element gives false.
        param.setReadOnly(Boolean.parseBoolean(e.getChildTextTrim("readOnly")));
        if (e.getChild("values") != null) {
            param.setValueMap(getOptions(e, "values"));
        }
        return param;
    }

    private static int getInt(Element e, String tag, int defaultValue) {
        String text = e.getChildTextTrim(tag);
        if (text == null) {
            return defaultValue;
        }
        // An element that is present but empty gives "", which throws NumberFormatException.
        return Integer.decode(text);
    }

    /**
     * Reads the {@code <option name=".." value=".."/>} entries of a child element, in file order.
     */
    private static LinkedHashMap<String, Integer> getOptions(Element e, String tag) {
        LinkedHashMap<String, Integer> options = new LinkedHashMap<String, Integer>();
        Element list = e.getChild(tag);
        if (list != null) {
            for (Element option : list.getChildren("option")) {
                // A repeated option name replaces the earlier value but keeps the earlier
                // position.
                options.put(option.getAttributeValue("name"), Integer.decode(option.getAttributeValue("value")));
            }
        }
        return options;
    }
}
