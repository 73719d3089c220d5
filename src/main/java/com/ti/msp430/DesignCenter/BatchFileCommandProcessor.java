package com.ti.msp430.DesignCenter;

import com.ti.msp430.BaseBeans.BaseBean;
import com.ti.msp430.Common.StaticInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Runs an XML batch file: each child of the root element is one command, named by its tag and
 * handled by the callback registered under that name.
 */
public class BatchFileCommandProcessor {

    /**
     * Handler of one command element.
     */
    public interface Callback {
        void execute(Element element);
    }

    /**
     * Command name to handler; subclasses register their commands here.
     */
    protected Map<String, Callback> callbacks = new HashMap<String, Callback>();

    public BatchFileCommandProcessor() {
    }

    /**
     * Runs the commands of the file in order. An unknown command is reported and skipped, and a
     * command that fails is reported and the next one runs.
     */
    public void execute(File batchFile) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        try {
            doc = builder.build(batchFile);
        } catch (IOException | JDOMException ex) {
            StaticInfo.error("Cannot read batch file " + batchFile + ": " + ex.getMessage());
            return;
        }
        // Only the direct children of the root are dispatched. Nested elements reach the handler
        // inside their command element. An empty root runs nothing.
        for (Element command : doc.getRootElement().getChildren()) {
            Callback cb = callbacks.get(command.getName());
            if (cb == null) {
                StaticInfo.debug("Unknown batch command: " + command.getName(), 0);
                continue;
            }
            // Only RuntimeException is caught here, so an Error thrown by a handler ends the whole
            // batch.
            try {
                cb.execute(command);
            } catch (RuntimeException ex) {
                StaticInfo.debug("Batch command " + command.getName() + " failed: " + ex, 0);
            }
        }
    }

    /**
     * @return true when a bean of that name is in the design
     */
    protected boolean beanExists(String name) {
        // Only beans with a registered wrapper are checked, compared by exact, case-sensitive
        // name.
        for (BaseBean bean : DcBeanWrapper.getDisplayedBeans()) {
            if (bean.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
