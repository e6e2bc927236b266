package com.velrotec.androidvms.main;

import com.velrotec.androidvms.lib.CFData;
import com.velrotec.androidvms.lib.MTFrameHeader;

import java.util.ArrayDeque;

/**
 * Frames waiting for CamSocket's sender thread, oldest first. put keeps copies, because CamSocket
 * reuses its header and data for the next frame. getHeader and getData are called together, under
 * CamSocket's mutex, and each drops what it hands back; both give null when nothing is waiting.
 */
class CamFrameBuffer {
    private final ArrayDeque<MTFrameHeader> mHeaders = new ArrayDeque<>();
    private final ArrayDeque<CFData> mData = new ArrayDeque<>();

    void put(MTFrameHeader header, CFData data) {
        MTFrameHeader headerCopy = new MTFrameHeader();
        headerCopy.copy(header);
        CFData dataCopy = new CFData();
        dataCopy.copy(data);
        mHeaders.add(headerCopy);
        mData.add(dataCopy);
    }

    MTFrameHeader getHeader() {
        return mHeaders.poll();
    }

    CFData getData() {
        return mData.poll();
    }
}
