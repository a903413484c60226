/*
 * Checks that DeviceDesc.ToString joins its six fields with CRLF in a fixed order and prints a
 * field that was never set as null.
 */
package com.lanmelin.identifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceDescTest {

    @Test
    public void toStringListsTheFieldsInOrderAndUnsetOnesAsNull() {
        DeviceDesc desc = new DeviceDesc();
        desc.SetFirmwareVersion("1.2");
        desc.SetProductName("Reader");
        desc.SetSerialNumber("SN1");
        desc.SetHandle(7);
        desc.SetIsHandleOpened(true);
        // The second slot prints null because it is the only field whose setter is not called.
        assertEquals("1.2\r\nnull\r\nReader\r\nSN1\r\n7\r\ntrue", desc.ToString());
    }
}
