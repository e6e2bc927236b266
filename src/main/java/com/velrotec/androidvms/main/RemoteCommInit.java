/*
 * Four-byte init request. Byte 0 holds one of the kRequest codes, byte 1 an 8-bit argument, and
 * bytes 2 and 3 a 16-bit argument, all read and written through CFStruct. The same buffer can also
 * be read whole as one 32-bit value through getServerVersion.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFStruct;

////////////////////////////////////////////////////////////////
// RemoteCommInit

public class RemoteCommInit extends CFStruct {
    public static final byte        kRequestServerVersion        = 22;

    public static final byte        kRequestIdPwCheckUserId      = 20;

    public static final byte        kRequestIdPwCheckEx          = 48;

    public static final byte        kRequestUserAccountData      = 49;

    public static final byte        kRequestServerLicense        = 23;

    public static final byte        kRequestIdPwCheck            = 16;

    /* 설정 파일의 내용을 요청 */
    public static final byte        kRequestSetupFile            = 17;

    public static final byte        kRequestVideoInfo            = 18;

    public static final byte        kRequestTimeZoneInfo         = 19;

    /**
     * Only byte 0 is set here; bytes 1 to 3 start at zero in the new array.
     */
    public RemoteCommInit(byte cmd) {
        _len = 4;
        _data = new byte[_len];

        _data[0] = cmd;
    }


    public void setCmd(short cmd) {
        setUInt8(cmd, 0);
    }

    public short getCmd() {
        return getUInt8(0);
    }

    public void setData8(short data8) {
        setUInt8(data8, 1);
    }

    public short getData8() {
        return getUInt8(1);
    }


    public void setData16(int data16) {
        setUInt16(data16, 2);
    }

    public int getData16() {
        return getUInt16(2);
    }


    /**
     * Reads all four bytes from offset 0 as one unsigned 32-bit value, spanning the cmd, data8 and
     * data16 fields.
     */
    public long getServerVersion() {
        return getUInt32(0);
    }
}
