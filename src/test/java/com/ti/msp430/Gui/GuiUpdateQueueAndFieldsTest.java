/*
 * Tests that GuiUpdateQueue runs each queued update once, in queue order, on the Swing event
 * thread, whether processAll is called from another thread or from the Swing thread, and that a
 * throwing update does not stop later ones. Also tests that IntegerField and NumericField keep
 * their last valid value when given text that is not a number.
 */
package com.ti.msp430.Gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GuiUpdateQueueAndFieldsTest {

    /**
     * Builds an update that logs its name tagged with the thread it ran on, so the assertions
     * check order and thread; fail makes it throw after logging.
     */
    private static GuiUpdateEvent record(final List<String> log, final String name, final boolean fail) {
        return new GuiUpdateEvent(new Runnable() {
            @Override
            public void run() {
                log.add(name + (SwingUtilities.isEventDispatchThread() ? "@edt" : "@other"));
                if (fail) {
                    throw new IllegalStateException("update " + name + " fails");
                }
            }
        });
    }

    @Test
    void queuedUpdatesRunOnceInOrderOnTheSwingThread() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Drains updates queued earlier so the log holds only this test's entries.
        GuiUpdateQueue.processAll();

        // from the message loop (not the Swing thread); a failing update does not stop the rest
        GuiUpdateQueue.put(record(log, "a", false));
        GuiUpdateQueue.put(record(log, "b", true));
        GuiUpdateQueue.put(record(log, "c", false));
        GuiUpdateQueue.processAll();
        assertEquals(Arrays.asList("a@edt", "b@edt", "c@edt"), log);

        // Processing the emptied queue must run nothing again, so the log stays at three entries.
        GuiUpdateQueue.processAll();
        assertEquals(3, log.size());

        // called on the Swing thread itself
        GuiUpdateQueue.put(record(log, "d", false));
        // Calling processAll from the Swing thread must still run d there and return.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                GuiUpdateQueue.processAll();
            }
        });
        assertEquals(Arrays.asList("a@edt", "b@edt", "c@edt", "d@edt"), log);
    }

    @Test
    void fieldsRefuseTextThatIsNotANumber() {
        IntegerField integer = new IntegerField(1240, 6);
        // Surrounding spaces are accepted, and 8207 becomes the value kept through the refusals
        // below.
        integer.setText(" 8207 ");
        assertEquals(8207, integer.getValue());
        integer.setText("12ab");
        assertEquals(8207, integer.getValue());
        integer.setText("1.5");
        assertEquals(8207, integer.getValue());

        NumericField numeric = new NumericField(-2.5, 6);
        assertEquals(-2.5, numeric.getValue());
        numeric.setText("abc");
        assertEquals(-2.5, numeric.getValue());
        numeric.setText("3.75");
        assertEquals(3.75, numeric.getValue());
        // NaN parses as a double yet is still refused, as is empty text.
        numeric.setText("NaN");
        assertEquals(3.75, numeric.getValue());
        numeric.setText("");
        assertEquals(3.75, numeric.getValue());
    }
}
