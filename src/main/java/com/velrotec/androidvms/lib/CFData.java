/*
 * A reusable byte buffer with two separate sizes: the capacity of the array and the count of valid
 * bytes, plus a free int tag. The array is usually longer than the data, so callers read only
 * getDataLength bytes from getBytes. Capacity grows through adjust, which rounds up to whole
 * 256-byte blocks and never shrinks; copy replaces the contents and append adds after them.
 */
package com.velrotec.androidvms.lib;

import java.nio.ByteBuffer;

public class CFData {
    private byte[] _buf = null;
    private int _bufSize = 0;
    private int _bufSizeUnit = 256;
    private int _dataInfo = 0;
    private int _dataLength = 0;

    public CFData() {
    }

    /**
     * The array is sized exactly to the remaining bytes, with no rounding, and the buffer's
     * position moves to its limit.
     */
    public CFData(ByteBuffer byteBuffer) {
        this._buf = new byte[byteBuffer.remaining()];
        byteBuffer.get(this._buf, 0, this._buf.length);
        this._dataLength = this._buf.length;
        this._bufSize = this._buf.length;
    }

    public byte[] getBytes() {
        return this._buf;
    }

    public int getDataLength() {
        return this._dataLength;
    }

    public void setDataLength(int dataLength) {
        this._dataLength = dataLength;
    }

    public int getDataInfo() {
        return this._dataInfo;
    }

    public void setDataInfo(int dataInfo) {
        this._dataInfo = dataInfo;
    }

    /**
     * Rounds up to the next multiple of the block size: 300 becomes 512, 256 stays 256. The old
     * contents are lost.
     */
    public void allocate(int size) {
        if (size % this._bufSizeUnit != 0) {
            size = this._bufSizeUnit * ((size / this._bufSizeUnit) + 1);
        }
        this._buf = new byte[size];
        this._bufSize = size;
    }

    /**
     * Grows only when size exceeds the capacity; otherwise nothing changes. When discardData is
     * false, the first dataLength bytes are saved first and put back into the new array. The data
     * length itself is never changed here.
     */
    public void adjust(int size, boolean discardData) {
        if (this._buf == null) {
            allocate(size);
        } else if (size > this._bufSize) {
            byte[] kept = null;
            if (this._dataLength > 0 && !discardData) {
                kept = new byte[this._dataLength];
                System.arraycopy(this._buf, 0, kept, 0, this._dataLength);
            }
            allocate(size);
            if (this._dataLength > 0 && !discardData) {
                System.arraycopy(kept, 0, this._buf, 0, this._dataLength);
            }
        }
    }

    public void copy(ByteBuffer byteBuffer) {
        adjust(byteBuffer.remaining(), true);
        this._dataLength = byteBuffer.remaining();
        byteBuffer.get(this._buf, 0, this._dataLength);
    }

    public void copy(byte[] bytes, int length) {
        if (length > 0) {
            adjust(length, true);
            System.arraycopy(bytes, 0, this._buf, 0, length);
            this._dataLength = length;
        }
    }

    /**
     * The tag is taken from other even when other holds no data, and then this object's old bytes
     * stay as they were.
     */
    public void copy(CFData other) {
        int dataLength = other.getDataLength();
        byte[] bytes = other.getBytes();
        if (dataLength > 0) {
            copy(bytes, dataLength);
        }
        this._dataInfo = other.getDataInfo();
    }

    /**
     * Example: with 300 valid bytes in a 512 array, appending 300 asks for 600, which grows the
     * array to 768 while keeping the first 300 bytes, and the length becomes 600.
     */
    public void append(byte[] bytes, int length) {
        if (length > 0) {
            adjust(this._dataLength + length, false);
            System.arraycopy(bytes, 0, this._buf, this._dataLength, length);
            this._dataLength += length;
        }
    }
}
