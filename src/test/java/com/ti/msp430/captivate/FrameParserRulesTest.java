/*
 * Checks how SensorDataPacketHidInterface.fireByteReceivedEvent sorts checksummed frames into the
 * static HidEvents queues by their first byte: element data, user data, or otherwise a tuning
 * reply. It also checks that frames with a wrong checksum, a wrong length or no bytes at all are
 * refused. Each test builds frames with frame(), sends them, then drains the queues it expects to
 * fill. The queues are shared, so they are cleared before every test.
 */
package com.ti.msp430.captivate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.msp430.captivate.HidEvents.ElementDataEvent;
import com.ti.msp430.captivate.HidEvents.ElementDataQueue;
import com.ti.msp430.captivate.HidEvents.SensorDataPacketHidInterface;
import com.ti.msp430.captivate.HidEvents.SensorDataQueue;
import com.ti.msp430.captivate.HidEvents.TuningParamDataEvent;
import com.ti.msp430.captivate.HidEvents.TuningParamDataQueue;
import com.ti.msp430.captivate.HidEvents.UserDataEvent;
import com.ti.msp430.captivate.HidEvents.UserDataQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules by which the sensor data interface turns frames from the board into queued events.
 */
class FrameParserRulesTest {

    private final SensorDataPacketHidInterface parser = new SensorDataPacketHidInterface();

    /** The frame with its checksum (sum of the bytes, low byte first), plus delta on the low byte. */
    private static byte[] frame(int delta, int... body) {
        byte[] b = new byte[body.length + 2];
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            b[i] = (byte) body[i];
            sum += body[i];
        }
        // delta only shifts the low checksum byte, so frame(1, ...) gives a frame one off from its
        // right sum; for the user frame below the body sums to 295 = 0x127, giving 0x27 then 0x01.
        b[body.length] = (byte) (sum + delta);
        b[body.length + 1] = (byte) (sum >> 8);
        return b;
    }

    private static List<Object> drain(BlockingQueue<?> queue) {
        List<Object> events = new ArrayList<Object>();
        // drainTo removes what it returns, so a queue read once is empty for the next check.
        queue.drainTo(events);
        return events;
    }

    @BeforeEach
    void emptyQueues() {
        ElementDataQueue.clear();
        SensorDataQueue.clear();
        UserDataQueue.clear();
        TuningParamDataQueue.clear();
    }

    @Test
    void checkedFramesBecomeEvents() {
        // sensor 2, cycle 1: E00 LTA 1000 count 1100 prox+touch, E01 LTA 1000 count 1002 prox
        parser.fireByteReceivedEvent(frame(0, 0x01, 2, 1, 0x03, 0x10, 0x00, 0xE8, 0x03, 0x4C, 0x04, 0xE8, 0x03, 0xEA, 0x03));
        // There is one event per element, in frame order: index 1 is E01, whose count bytes 0xEA
        // 0x03 read low byte first as 0x03EA = 1002.
        List<Object> elements = drain(ElementDataQueue.lbqQueue);
        assertEquals(2, elements.size());
        ElementDataEvent e1 = (ElementDataEvent) elements.get(1);
        assertEquals("2 1 1 1000 1002 true false", String.format("%d %d %d %d %d %b %b", e1.sensorId, e1.timeCycleId,
                e1.elementId, e1.lta, e1.count, e1.proxState, e1.touchState));
        assertTrue(((ElementDataEvent) elements.get(0)).touchState);

        // user data: 3 values announced, 2 sent
        parser.fireByteReceivedEvent(frame(0, 0x10, 3, 0x34, 0x12, 0x78, 0x56));
        UserDataEvent user = (UserDataEvent) drain(UserDataQueue.lbqQueue).get(0);
        // The count comes from the bytes actually present, not from the announced 3.
        assertEquals(2, user.numPts);
        assertArrayEquals(new int[] { 0x1234, 0x5678 }, new int[] { user.data[0], user.data[1] });

        // any other type is a tuning reply: cmd, read/write, sensor, cycle, element, value
        parser.fireByteReceivedEvent(frame(0, 0x93, 0, 2, 0, 1, 0x2C, 0x01));
        TuningParamDataEvent reply = (TuningParamDataEvent) drain(TuningParamDataQueue.lbqQueue).get(0);
        // Type 0x93 reads back as cmd 147, and value bytes 0x2C 0x01 read as 300.
        assertEquals("147 0 2 0 1 300", String.format("%d %d %d %d %d %d", reply.cmd, reply.readWrite, reply.sensorId,
                reply.cycleNum, reply.elementNum, reply.value));
    }

    @Test
    void badChecksumShortAndOverlongFramesAreRefused() {
        parser.fireByteReceivedEvent(frame(1, 0x00, 1, 0x2C, 0x01, 0x00, 0x05));
        parser.fireByteReceivedEvent(new byte[] { 0x10, 0x00, 0x10 });
        // 257 zero bytes sum to zero, so this checksum is right and only the length refuses the
        // frame.
        parser.fireByteReceivedEvent(frame(0, new int[257]));
        // A null frame must be dropped without throwing.
        parser.fireByteReceivedEvent(null);
        assertEquals(0, drain(SensorDataQueue.lbqQueue).size() + drain(UserDataQueue.lbqQueue).size()
                + drain(ElementDataQueue.lbqQueue).size() + drain(TuningParamDataQueue.lbqQueue).size());
        // the same sensor frame with its right checksum is taken
        parser.fireByteReceivedEvent(frame(0, 0x00, 1, 0x2C, 0x01, 0x00, 0x05));
        assertEquals(1, drain(SensorDataQueue.lbqQueue).size());
    }
}
