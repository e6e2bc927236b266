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

    public void setDataLength(int i) {
        this._dataLength = i;
    }

    public int getDataInfo() {
        return this._dataInfo;
    }

    public void setDataInfo(int i) {
        this._dataInfo = i;
    }

    public void allocate(int i) {
        if (i % this._bufSizeUnit != 0) {
            i = this._bufSizeUnit * ((i / this._bufSizeUnit) + 1);
        }
        this._buf = new byte[i];
        this._bufSize = i;
    }

    public void adjust(int i, boolean z) {
        if (this._buf == null) {
            allocate(i);
        } else if (i > this._bufSize) {
            byte[] bArr = null;
            if (this._dataLength > 0 && !z) {
                bArr = new byte[this._dataLength];
                System.arraycopy(this._buf, 0, bArr, 0, this._dataLength);
            }
            allocate(i);
            if (this._dataLength > 0 && !z) {
                System.arraycopy(bArr, 0, this._buf, 0, this._dataLength);
            }
        }
    }

    public void copy(ByteBuffer byteBuffer) {
        adjust(byteBuffer.remaining(), true);
        this._dataLength = byteBuffer.remaining();
        byteBuffer.get(this._buf, 0, this._dataLength);
    }

    public void copy(byte[] bArr, int i) {
        if (i > 0) {
            adjust(i, true);
            System.arraycopy(bArr, 0, this._buf, 0, i);
            this._dataLength = i;
        }
    }

    public void copy(CFData cFData) {
        int dataLength = cFData.getDataLength();
        byte[] bytes = cFData.getBytes();
        if (dataLength > 0) {
            copy(bytes, dataLength);
        }
        this._dataInfo = cFData.getDataInfo();
    }

    public void append(byte[] bArr, int i) {
        if (i > 0) {
            adjust(this._dataLength + i, false);
            System.arraycopy(bArr, 0, this._buf, this._dataLength, i);
            this._dataLength += i;
        }
    }
}
