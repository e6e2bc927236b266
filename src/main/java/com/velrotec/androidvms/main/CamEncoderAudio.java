/*
 * Encodes PCM audio to AAC with a MediaCodec and hands each encoded output buffer to a CamSocket.
 * offer() encodes on the caller's thread. A background thread started by the constructor waits on
 * mEventEncode and, on each wake, drains mInputFrames in order through the same encodeEachFrame
 * path. close() sets the stop flag, wakes and joins that thread, then stops and releases the
 * codec, so release happens only after the thread has exited.
 */
package com.velrotec.androidvms.main;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CamEncoderAudio {
    static final String TAG = "CamEncoderAudio";
    private CamSocket mSocket;
    private boolean   mShouldStop = false;
    private Thread    mEncodeThread;
    private final Object mEventEncode = new Object();
    private MediaCodec mediaCodec;

    private ArrayList<byte[]> mInputFrames = new ArrayList<>();
    private final Object mMutexInputFrames = new Object();


    CamEncoderAudio(CamSocket socket) {
        mSocket = socket;
        // After each wake the thread drains the queue, then loops back to wait unless a stop was
        // requested.
        mEncodeThread = new Thread(() -> {
            while (!mShouldStop) {
                synchronized (mEventEncode) {
                    try {
                        // Checked under the lock, so a close() that came before the wait is not
                        // missed.
                        if (!mShouldStop) {
                            mEventEncode.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                encode();
            }
        });
        mEncodeThread.start();
    }

    void close() {
        // The flag is set before the notify so the woken thread sees it and leaves its loop.
        mShouldStop = true;
        synchronized (mEventEncode) {
            mEventEncode.notify();
        }
        if (mEncodeThread != null) {
            try {
                mEncodeThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If no frame was ever encoded the codec is null, and the resulting exception is caught,
        // so close() still completes.
        try {
            mediaCodec.stop();
            mediaCodec.release();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void offer(byte[] pcm) {
        encodeEachFrame(pcm);
    }

    private void encode() {
        while (!mShouldStop) {
            byte[] pcm;
            synchronized (mMutexInputFrames) {
                // An empty queue ends this drain and the thread goes back to waiting.
                if (mInputFrames.size() == 0) {
                    return;
                }
                pcm = mInputFrames.get(0);
                mInputFrames.remove(0);
            }
            encodeEachFrame(pcm);
        }
    }

    private void encodeEachFrame(byte[] pcm) {
        // The codec is created and configured on the first frame, so its maximum input size is
        // that first buffer's length. The format is stereo 44,100 Hz AAC-LC at 64 * 1024 = 65,536
        // bit/s.
        if (mediaCodec == null) {
            try {
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            } catch (IOException e) {
                e.printStackTrace();
            }
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, pcm.length);
            // Configure encoder
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        }
        try {
            // A timeout of -1 blocks until the codec frees an input buffer.
            int inputIndex = mediaCodec.dequeueInputBuffer(-1);
            if (inputIndex >= 0) {
                ByteBuffer inBuffer = mediaCodec.getInputBuffer(inputIndex);
                inBuffer.clear();
                inBuffer.put(pcm);
                // Every frame is queued with presentation time 0 and no flags.
                mediaCodec.queueInputBuffer(inputIndex, 0, pcm.length, 0, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A zero timeout sends only output that is ready now; output for this frame may come
            // out on a later call.
            int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputIndex >= 0) {
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outputIndex);
                mSocket.sendAudio(outBuffer);
                // Released only after sendAudio returns, because releasing hands the buffer back
                // to the codec.
                mediaCodec.releaseOutputBuffer(outputIndex, false);
                outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            // Any failure is printed and the frame is dropped without stopping the encoder.
            t.printStackTrace();
        }
    }
}
