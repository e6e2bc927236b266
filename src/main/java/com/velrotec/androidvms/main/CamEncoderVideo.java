/*
 * Wraps one H.264 encoder that takes byte-for-byte copies of I420 Mats and drains its output into
 * the socket. start must return true before addFrame is called. Each addFrame call queues one
 * frame and then drains whatever output is ready, all on the calling thread. finish stops and
 * releases the codec and clears mediaCodec, so a new start is needed before more frames.
 */
package com.velrotec.androidvms.main;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.opencv.core.Mat;

import java.nio.ByteBuffer;

/**
 * Encodes I420 frames (ImageUtils.imageToMat) to H.264 and passes the output to the CamSocket: the
 * codec-config buffer (SPS/PPS) to setSpsPps, every other buffer to sendVideo with its key-frame flag.
 */
public class CamEncoderVideo {
    static final String TAG = "CamEncoderVideo";
    /**
     * Receives every encoded buffer; set by start before the codec exists.
     */
    private CamSocket mSocket;
    private MediaCodec mediaCodec;

    /**
     * Returns false when the encoder can't be created or configured for this size and bit rate.
     */
    boolean start(int width, int height, int bitRate, CamSocket socket) {
        mSocket = socket;
        try {
            // Throws when no AVC encoder exists; the catch then returns false with mediaCodec
            // still null.
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // The planar colour format matches the Y, then U, then V layout of the Mat, so the
            // frame bytes go in unchanged.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // Asks for one key frame per second at the declared 30 fps.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Configure encoder
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a codec that was created but failed to configure or start, and leaves
            // mediaCodec null.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
            return false;
        }
    }

    void addFrame(Mat frame) {
        // For the single-channel I420 Mat this is width * height * 3 / 2 bytes, e.g. 460800 for
        // 640x480.
        byte[] yuv = new byte[(int) (frame.total() * frame.channels())];
        frame.get(0, 0, yuv);
        try {
            // Waits up to 10 ms for a free input buffer; without one the frame is dropped.
            int inputIndex = mediaCodec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inBuffer = mediaCodec.getInputBuffer(inputIndex);
                inBuffer.clear();
                inBuffer.put(yuv);
                // The presentation time is the monotonic clock in microseconds at queueing, so
                // gaps between calls become gaps in the stream.
                mediaCodec.queueInputBuffer(inputIndex, 0, yuv.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 takes only output that is already finished, so one call may send
            // nothing and a later call sends the backlog.
            int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // A format change carries no buffer but must not end the loop, since data buffers may
            // follow it; any other negative index ends it.
            while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex >= 0) {
                    ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outputIndex);
                    // Narrows the buffer to this output's bytes before the socket reads it.
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mSocket.setSpsPps(outBuffer);
                    } else {
                        mSocket.sendVideo(outBuffer, (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    }
                    // The buffer goes back to the codec as soon as the socket call returns.
                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                }
                outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            // Any failure, including one thrown by the socket, is only printed, and the rest of
            // this frame's output waits for the next call.
            t.printStackTrace();
        }
    }

    void finish() {
        try {
            // Errors from stop or release are only printed; mediaCodec is cleared either way.
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaCodec = null;
    }
}
