/*
 * Eight-byte struct whose first 16-bit field is set to 0xFF00 on creation; the other six bytes
 * stay zero.
 */
package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommServerInfoServerState extends CFStruct {
    public RemoteCommServerInfoServerState() {
        _len = 8;
        _data = new byte[_len];

        setUInt16(0xFF00, 0);
    }
}
