/*
 * Checks that StaticInfo.getTaggedValue returns the argument after a tag, and an empty string when
 * the tag is last or absent.
 */
package com.ti.msp430.Common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StaticInfoTest {

    @Test
    void taggedValueIsTheArgumentAfterTheTag() {
        StaticInfo.setArgs(new String[] { "-device_dir", "Devices", "-sensor_dir" });
        assertEquals("Devices", StaticInfo.getTaggedValue("-device_dir"));
        assertEquals("", StaticInfo.getTaggedValue("-sensor_dir"));
        assertEquals("", StaticInfo.getTaggedValue("-batch"));
        // Resets the shared static arguments so later tests see none.
        StaticInfo.setArgs(new String[0]);
    }
}
