/*
 * Holds one unsigned 32-bit value in a four-byte CFStruct buffer, written at construction and read
 * back by getValue.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommUInt32 extends CFStruct {
    public RemoteCommUInt32(long value) {
        _len = 4;
        _data = new byte[_len];

        setUInt32(value, 0);
    }

    long getValue() { return getUInt32(0); }
}
