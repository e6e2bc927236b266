package com.velrotec.androidvms.lib;

public abstract class CFStruct {
    protected byte[] _data;
    protected int _len;

    public byte[] getBytes() {
        return this._data;
    }

    public int getLength() {
        return this._len;
    }

    public void copy(CFStruct cFStruct) {
        System.arraycopy(cFStruct.getBytes(), 0, this._data, 0, cFStruct.getLength());
    }

    protected short getUInt8(int i) {
        int i2 = this._data[i];
        return (short) (i2 < 0 ? i2 + 256 : i2);
    }

    protected void setUInt8(short s, int i) {
        this._data[i] = (byte) (s & 255);
    }

    protected short getInt16(int i) {
        short s = 0;
        for (int i2 = 0; i2 < 2; i2++) {
            int i3 = this._data[i2 + i];
            if (i3 < 0) {
                i3 += 256;
            }
            s |= i3 << (i2 * 8);
        }
        return s;
    }

    protected int getUInt16(int i) {
        int i2 = 0;
        for (int i3 = 0; i3 < 2; i3++) {
            int i4 = this._data[i3 + i];
            if (i4 < 0) {
                i4 += 256;
            }
            i2 |= i4 << (i3 * 8);
        }
        return i2;
    }

    protected void setUInt16(int i, int i2) {
        this._data[i2] = (byte) (i & 255);
        this._data[i2 + 1] = (byte) ((i & 65280) >> 8);
    }

    public long getUInt32(int i) {
        long j = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            int i3 = this._data[i2 + i];
            if (i3 < 0) {
                i3 += 256;
            }
            j |= ((long) i3) << (i2 * 8);
        }
        return j;
    }

    protected void setUInt32(long j, int i) {
        this._data[i] = (byte) ((int) (255 & j));
        this._data[i + 1] = (byte) ((int) ((65280 & j) >> 8));
        this._data[i + 2] = (byte) ((int) ((16711680 & j) >> 16));
        this._data[i + 3] = (byte) ((int) ((j & -16777216) >> 24));
    }

    protected void setUInt64(long j, int i) {
        this._data[i] = (byte) ((int) (255 & j));
        this._data[i + 1] = (byte) ((int) ((65280 & j) >> 8));
        this._data[i + 2] = (byte) ((int) ((16711680 & j) >> 16));
        this._data[i + 3] = (byte) ((int) ((-16777216 & j) >> 24));
        this._data[i + 4] = (byte) ((int) ((1095216660480L & j) >> 32));
        this._data[i + 5] = (byte) ((int) ((0xff0000000000L & j) >> 40));
        this._data[i + 6] = (byte) ((int) ((0xff000000000000L & j) >> 48));
        this._data[i + 7] = (byte) ((int) ((~0xffffffffffffffL & j) >> 56));
    }

    protected long getUInt64(int i) {
        long j = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            int i3 = this._data[i2 + i];
            if (i3 < 0) {
                i3 += 256;
            }
            j |= ((long) i3) << (i2 * 8);
        }
        return j;
    }
}
