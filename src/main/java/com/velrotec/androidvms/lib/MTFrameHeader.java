/*
 * Wraps a fixed 24-byte binary frame header kept in the byte buffer inherited from CFStruct,
 * giving each field a getter and setter at a fixed byte offset through the inherited
 * setUIntN/getUIntN helpers. One-byte fields sit at offsets 0 to 3 and 18 to 23, a 32-bit frame
 * data size at 4, a 64-bit timestamp at 8 and a 16-bit millisecond value at 16, so the fields tile
 * all 24 bytes with no gaps.
 */
package com.velrotec.androidvms.lib;

public class MTFrameHeader extends CFStruct {
    public MTFrameHeader() {
        _len = 24;
        _data = new byte[_len];

        for (int i = 0; i < _len; i++)
            _data[i] = 0;

        // Byte 3 is written only here, through a private setter that has no getter, so every new
        // header carries 0xff at offset 3 while all other bytes start at zero.
        setPreviousGOPSizeDeprecationFlagFF((short) 0xff);
    }

    public void setReserved1(short value) {
        setUInt8(value, 0);
    }

    public short getReserved1() {
        return getUInt8(0);
    }

    public void setReserved2(short value) {
        setUInt8(value, 1);
    }

    public short getReserved2() {
        return getUInt8(1);
    }

    public void setOrientation(short value) {
        setUInt8(value, 2);
    }

    public short getOrientation() {
        return getUInt8(2);
    }

    private void setPreviousGOPSizeDeprecationFlagFF(short value) {
        setUInt8(value, 3);
    }

    public void setFrameDataSize(long value) {
        setUInt32(value, 4);
    }

    public long getFrameDataSize() {
        return getUInt32(4);
    }

    public void setTimestamp(long value) {
        setUInt64(value, 8);
    }

    public long getTimestamp() {
        return getUInt64(8);
    }

    public void setMillisecond(int value) {
        setUInt16(value, 16);
    }

    public long getMillisecond() {
        return getUInt16(16);
    }

    public void setEventInfo(int value) {
        setUInt8((short)value, 18);
    }

    public short getEventInfo() {
        return getUInt8(18);
    }

    public void setFrameType(int value) {
        setUInt8((short)value, 19);
    }

    public short getFrameType() {
        return getUInt8(19);
    }

    public void setCodec(int value) {
        setUInt8((short)value, 20);
    }

    public short getCodec() {
        return getUInt8(20);
    }

    public void setMediaInfo(int value) {
        setUInt8((short)value, 21);
    }

    public short getMediaInfo() {
        return getUInt8(21);
    }

    public void setSignalSlowNetwork(short value) {
        setUInt8(value, 22);
    }

    public short getSignalSlowNetwork() {
        return getUInt8(22);
    }

    public void setLiveStatusInfo(short value) {
        setUInt8(value, 23);
    }

    public short getLiveStatusInfo() {
        return getUInt8(23);
    }
}
