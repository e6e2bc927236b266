/*
 * Four-byte command header. Byte 0 is the command type, byte 1 the user index, and bytes 2 and 3
 * two data values. The kTYPE constants are the command type codes. The constructor fills type and
 * user index and clears both data bytes, and the accessors read and write single bytes through
 * CFStruct.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFStruct;

////////////////////////////////////////////////////////////////
// RemoteCommCommand

public class RemoteCommCommand extends CFStruct {
    public static final byte kTYPE_INIT                         =    0;

    public static final byte kTYPE_SERVER_INFO                  =   15;
    public static final byte kTYPE_LIVE_SYNC                    =   16;
    public static final byte kTYPE_LIVE_VIDEO                   =   17;

    public static final byte kTYPE_PLAY_DAY                     =   32;
    public static final byte kTYPE_PLAY_TIME                    =   33;
    public static final byte kTYPE_PLAY_FPS                     =   34;
    public static final byte kTYPE_PLAY_FRAME                   =   48;
    public static final byte kTYPE_PLAY_VIDEO                   =   49;
    public static final byte kTYPE_PLAY_PREVIEW                 =   50;
    /**
     * 0xF0 is 240, which is outside Java's signed byte range, so the cast stores -16. getCmdType
     * casts back to byte so that a comparison with this constant matches.
     */
    public static final byte kTYPE_PASSIVE_CHANNEL              =(byte)0xF0;

    public RemoteCommCommand(byte cmdType, byte userIdIdx) {
        _len = 4;
        _data = new byte[_len];

        _data[0] = cmdType;
        _data[1] = userIdIdx;
        _data[2] = 0;
        _data[3] = 0;
    }

    public void setCmdType(byte cmdType) {
        setUInt8(cmdType, 0);
    }

    public byte getCmdType() {
        return (byte)getUInt8(0);
    }

    /**
     * Writes offset 1, the same byte the constructor fills from its userIdIdx argument.
     */
    public void setUserIdIdx(short userIdIdx) {
        setUInt8(userIdIdx, 1);
    }

    public short getUserIdIdx() {
        return getUInt8(1);
    }

    public void setDataA(short dataA) {
        setUInt8(dataA, 2);
    }

    public short getDataA() {
        return getUInt8(2);
    }

    public void setDataB(short dataB) {
        setUInt8(dataB, 3);
    }

    public short getDataB() {
        return getUInt8(3);
    }
}
