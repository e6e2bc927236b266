/*
 * A four-byte record holding one unsigned 32-bit little-endian value at offset zero.
 */
package com.velrotec.androidvms.lib;

public class CFUInt32 extends CFStruct {
    public CFUInt32() {
        this._len = 4;
        this._data = new byte[this._len];
    }

    public void set(long value) {
        setUInt32(value, 0);
    }

    public long get() {
        return getUInt32(0);
    }
}
