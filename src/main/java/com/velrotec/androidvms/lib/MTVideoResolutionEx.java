/*
 * Wraps a 4-byte struct holding a video width at offset 0 and a height at offset 2, each a 16-bit
 * field, with both starting at zero.
 */
package com.velrotec.androidvms.lib;

public class MTVideoResolutionEx extends CFStruct {
    public MTVideoResolutionEx() {
        _len = 4;
        _data = new byte[_len];

        for (int i = 0; i < _len; i++)
            _data[i] = 0;
    }

    public void setVideoWidth(int value) {
        setUInt16(value, 0);
    }

    public int  getVideoWidth() {
        return getUInt16(0);
    }

    public void setVideoHeight(int value) {
        setUInt16(value, 2);
    }

    public int  getVideoHeight() {
        return getUInt16(2);
    }
}
