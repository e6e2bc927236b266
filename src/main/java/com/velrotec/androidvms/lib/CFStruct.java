/*
 * A fixed-size binary record kept in a byte array, with getters and setters for unsigned 8, 16, 32
 * and 64-bit fields at byte offsets. Multi-byte fields are little-endian, with the lowest byte
 * first. Subclasses must fill _data and _len in their constructors, since every method here reads
 * them; offsets are not checked beyond the array's own bounds.
 */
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

    /**
     * Copies getLength bytes of other, so this array must be at least that long.
     */
    public void copy(CFStruct other) {
        System.arraycopy(other.getBytes(), 0, this._data, 0, other.getLength());
    }

    /**
     * A Java byte is signed, so adding 256 maps a stored -1 back to 255.
     */
    protected short getUInt8(int offset) {
        int value = this._data[offset];
        return (short) (value < 0 ? value + 256 : value);
    }

    protected void setUInt8(short value, int offset) {
        this._data[offset] = (byte) (value & 0xFF);
    }

    /**
     * The two bytes are joined into a short, so 0xFF 0xFF reads as -1 where getUInt16 gives 65535.
     */
    protected short getInt16(int offset) {
        short value = 0;
        for (int i = 0; i < 2; i++) {
            int b = this._data[i + offset];
            if (b < 0) {
                b += 256;
            }
            value |= b << (i * 8);
        }
        return value;
    }

    protected int getUInt16(int offset) {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            int b = this._data[i + offset];
            if (b < 0) {
                b += 256;
            }
            value |= b << (i * 8);
        }
        return value;
    }

    /**
     * Only the low 16 bits are stored; higher bits of value are dropped.
     */
    protected void setUInt16(int value, int offset) {
        this._data[offset] = (byte) (value & 0xFF);
        this._data[offset + 1] = (byte) ((value & 0xFF00) >> 8);
    }

    /**
     * Built in a long so that the top bit stays positive: bytes FF FF FF FF give 4294967295.
     */
    public long getUInt32(int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int b = this._data[i + offset];
            if (b < 0) {
                b += 256;
            }
            value |= ((long) b) << (i * 8);
        }
        return value;
    }

    /**
     * Writes the low 32 bits, lowest byte first: 0x12345678 is stored as 78 56 34 12.
     */
    protected void setUInt32(long value, int offset) {
        this._data[offset] = (byte) (value & 0xFF);
        this._data[offset + 1] = (byte) ((value & 0xFF00) >> 8);
        this._data[offset + 2] = (byte) ((value & 0xFF0000) >> 16);
        this._data[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
    }

    protected void setUInt64(long value, int offset) {
        this._data[offset] = (byte) (value & 0xFF);
        this._data[offset + 1] = (byte) ((value & 0xFF00) >> 8);
        this._data[offset + 2] = (byte) ((value & 0xFF0000) >> 16);
        this._data[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
        this._data[offset + 4] = (byte) ((value & 0xFF00000000L) >> 32);
        this._data[offset + 5] = (byte) ((value & 0xFF0000000000L) >> 40);
        this._data[offset + 6] = (byte) ((value & 0xFF000000000000L) >> 48);
        this._data[offset + 7] = (byte) ((value & 0xFF00000000000000L) >> 56);
    }

    /**
     * Values above Long.MAX_VALUE come back negative, since Java has no unsigned long.
     */
    protected long getUInt64(int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            int b = this._data[i + offset];
            if (b < 0) {
                b += 256;
            }
            value |= ((long) b) << (i * 8);
        }
        return value;
    }
}
