/*
 * Holds one unsigned 8-bit value in a one-byte CFStruct buffer, written at construction and read
 * back by getValue.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommUInt8 extends CFStruct {
    public RemoteCommUInt8(short value) {
        _len = 1;
        _data = new byte[_len];

        setUInt8(value, 0);
    }

    public short getValue() { return getUInt8(0); }
}
