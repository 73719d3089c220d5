/*
 * Checks that HidInterface connects only when a board can be reached. With no replay file set,
 * connect and isConnected both report false. With the replay system property pointing at a
 * one-frame text file, it connects, counts the replayed frames into a nonzero packet receive rate
 * and then disconnects.
 */
package com.ti.msp430.HidManagement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HidInterfaceTest {

    @TempDir
    File dir;

    @AfterEach
    void noBoard() {
        // Cleared after each test so that a replay path set by one test does not make a later test
        // find a board.
        System.clearProperty(HidCommunicationManager.REPLAY_PROPERTY);
    }

    @Test
    void connectWithoutBoardFails() {
        HidInterface hid = new HidInterface();
        assertFalse(hid.connect());
        assertFalse(hid.isConnected());
    }

    @Test
    void connectThenDisconnectAgainstReplayFile() throws Exception {
        File replay = new File(dir, "frames.txt");
        Files.writeString(replay.toPath(), "# one sensor frame\n00 01 2C 01 00 05 33 00\n");
        System.setProperty(HidCommunicationManager.REPLAY_PROPERTY, replay.getPath());
        HidInterface hid = new HidInterface();
        hid.sampleSize = 3;
        assertTrue(hid.connect());
        assertTrue(hid.isConnected());
        // the received frames are counted into the packet receive rate
        for (long end = System.currentTimeMillis() + 5000; hid.getPacketReceiveRate() == 0; Thread.sleep(20)) {
            // Fails the test once 5 seconds pass with the rate still 0; the loop header sleeps 20
            // ms between checks.
            assertTrue(System.currentTimeMillis() < end, "no packet receive rate");
        }
        assertTrue(hid.disconnect());
        assertFalse(hid.isConnected());
    }
}
