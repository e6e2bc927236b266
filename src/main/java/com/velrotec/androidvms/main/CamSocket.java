/*
 * Streams encoded video, and optionally audio, frames to a remote server over a CFSocket.
 * authenticate and connect each run their handshake on a short-lived thread and block the caller
 * until it finishes. sendVideo and sendAudio copy each frame and its header into a CamFrameBuffer
 * under mMutex, then notify mEventSend. A sender thread started in the constructor wakes on that
 * signal and writes the buffered frames. disconnect sets the stop flag, wakes and joins that
 * thread, then closes the socket. The sender thread tells the delegate about the disconnection as
 * it exits.
 */
package com.velrotec.androidvms.main;

import android.util.Log;

import com.velrotec.androidvms.lib.CFData;
import com.velrotec.androidvms.lib.CFSocket;
import com.velrotec.androidvms.lib.MTFrameHeader;
import com.velrotec.androidvms.lib.MTVideoResolutionEx;
import com.velrotec.androidvms.lib.MT_VIDEO_RESOLUTION;

import java.io.EOFException;
import java.nio.ByteBuffer;

public class CamSocket {

  static final String TAG = "CamSocket";

  private CFSocket mSocket;

  private CFData mSpsPps;

  /**
   * These headers are reused for every frame; sendVideo, sendAudio, setVideoSize and
   * setOrientation change their fields in place.
   */
  private MTFrameHeader mFrameHeaderVideo = new MTFrameHeader();
  private MTFrameHeader mFrameHeaderAudio = new MTFrameHeader();
  private MTVideoResolutionEx mVideoResolution = new MTVideoResolutionEx();

  private CamSocketDelegate mDelegate;

  private Thread mThreadSend;
  /**
   * Set by disconnect or by a failed write; either ends both loops of the sender thread.
   */
  private boolean mShouldStop = false;
  private final Object mMutex = new Object();
  private final Object mEventSend = new Object();
  /**
   * Scratch frame shared by both send methods; it is refilled under mMutex before each
   * mBuffer.put.
   */
  private CFData mTempData = new CFData();
  private CamFrameBuffer mBuffer = new CamFrameBuffer();

  private boolean mShouldSendAudio;

  public String mErrorMessage;

  CamSocket(CamSocketDelegate delegate, boolean shouldSendAudio) {
    mDelegate = delegate;
    mShouldSendAudio = shouldSendAudio;

    mFrameHeaderVideo.setCodec(2);
    // Media info 0 is the value the sender checks to decide whether key frames also carry
    // mVideoResolution.
    mFrameHeaderVideo.setMediaInfo(0);

    mFrameHeaderAudio.setFrameType(3);
    mFrameHeaderAudio.setCodec(5);
    mFrameHeaderAudio.setMediaInfo(25);

    // Sender thread: waits for a signal, then drains the frame buffer to the socket
    mThreadSend = new Thread(() -> {
      while (!mShouldStop) {
        synchronized (mEventSend) {
          try {
            // Checked under the lock, so a disconnect() that came before the wait is not missed.
            if (!mShouldStop) {
              mEventSend.wait();
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        // Read into a local once, so the null check and the isConnected call see the same socket.
        CFSocket socket = mSocket;
        if (socket == null || !socket.isConnected()) {
          break;
        }

        // Drains the buffer until it yields no header or data, then goes back to waiting.
        while (!mShouldStop) {
          MTFrameHeader header;
          CFData data;
          synchronized (mMutex) {
            header = mBuffer.getHeader();
            data = mBuffer.getData();
          }
          if (header == null || data == null || !mSocket.isConnected()) {
            break;
          }

          try {
            mSocket.write(header);
            // Key frames are preceded by the resolution (if non-standard) and SPS/PPS
            if (header.getFrameType() == 1) {
              if (mFrameHeaderVideo.getMediaInfo() == 0) {
                mSocket.write(mVideoResolution);
              }
              mSocket.write(mSpsPps);
            }

            mSocket.write(data);
          } catch (Exception e) {
            e.printStackTrace();
            // A failed write ends the sender thread, and the delegate then gets
            // camSocketDisconnected.
            mShouldStop = true;
          }
        }
      }

      mDelegate.camSocketDisconnected();
    });
    mThreadSend.start();
  }

  @Override
  public void finalize() {
    disconnect();
  }

  /**
   * For a size with no resolution code (UNKNOWN), the exact width and height go into
   * mVideoResolution.
   */
  void setVideoSize(int width, int height) {
    MT_VIDEO_RESOLUTION resolutionCode = MT_VIDEO_RESOLUTION.Resolution(width, height);
    mFrameHeaderVideo.setMediaInfo(resolutionCode.getValue());
    Log.d(TAG, "Width = " + width + " / Height = " + height + " / ResolutionCode = " + resolutionCode);
    if (resolutionCode == MT_VIDEO_RESOLUTION.UNKNOWN) {
      mVideoResolution.setVideoWidth(width);
      mVideoResolution.setVideoHeight(height);
    }
  }

  /**
   * Returns the reply's 16-bit value when the server accepts the ID and password, or -1 with
   * mErrorMessage set. The socket is closed in both reply cases. mSocket is replaced, so this runs
   * before connect.
   */
  int authenticate(String ip, int port, String id, String pw) {
    // One-element array, so the worker lambda can write the result.
    final int[] errorCode = { -1 };

    Thread threadConnect = new Thread(() -> {
      try {
        mSocket = new CFSocket(ip, port);
        if (!mSocket.isConnected()) {
          errorCode[0] = -1;
          mErrorMessage = "Connection Failed(#1)";
          return;
        }

        RemoteCommCommand cmdInit = new RemoteCommCommand(RemoteCommCommand.kTYPE_INIT, (byte) 0);
        mSocket.write(cmdInit);

        RemoteCommInit cmdSendId = new RemoteCommInit(RemoteCommInit.kRequestIdPwCheckUserId);
        mSocket.write(cmdSendId);
        mSocket.write(128, id);

        mSocket.write(128, pw);

        RemoteCommInit cmdRecvResult = new RemoteCommInit((byte) 0);
        mSocket.read(cmdRecvResult);
        if (cmdRecvResult.getData8() == 0) {
          mSocket.close();
          errorCode[0] = -1;
          mErrorMessage = "User ID/PW error";
        } else {
          errorCode[0] = cmdRecvResult.getData16();
          mSocket.close();
        }

      } catch (Exception e) {
        mErrorMessage = "Connection Failed(#2)";
        errorCode[0] = -1;
        e.printStackTrace();
      }
    });
    threadConnect.start();

    try {
      // After join, the worker's writes to errorCode and mErrorMessage are visible here.
      threadConnect.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    return errorCode[0];
  }

  /**
   * Sends a passive-channel join for the stream, then the camera ID, and reads a 32-bit result; 0
   * leaves the socket open for the sender thread.
   */
  boolean connect(String ip, int port, String camId, int stream) {
    final boolean[] connectResult = { true };

    Thread threadConnect = new Thread(() -> {
      try {
        mSocket = new CFSocket(ip, port);

        RemoteCommCommand cmdJoin = new RemoteCommCommand(RemoteCommCommand.kTYPE_PASSIVE_CHANNEL, (byte) stream);
        cmdJoin.setDataB((short)80);
        mSocket.write(cmdJoin);
        mSocket.write(128, camId);

        RemoteCommUInt32 cmdResult = new RemoteCommUInt32(0L);
        if (!mSocket.read(cmdResult)) {
          throw new EOFException("no reply to the join");
        }

        long resultCode = cmdResult.getUInt32(0);
        if (resultCode != 0) {
          mSocket.close();
          // Only codes 1 to 3 get a specific message; any other nonzero code leaves mErrorMessage
          // unchanged.
          switch ((int) resultCode) {
            case 1:
              mErrorMessage = "Unknown CamID";
              break;
            case 2:
              mErrorMessage = "Unknown CamID(#2)";
              break;
            case 3:
              mErrorMessage = "Channel is already occupied.";
              break;
          }
          connectResult[0] = false;
        }
      } catch (Exception e) {
        mErrorMessage = "Connection Failed(#3)";
        connectResult[0] = false;
        e.printStackTrace();
      }
    });
    threadConnect.start();

    try {
      threadConnect.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // The delegate is called on the caller's thread once the worker has finished.
    if (connectResult[0]) {
      Log.d(TAG, "Connected");
      mDelegate.camSocketConnected();
    }
    else {
      Log.d(TAG, "Connection failed");
      mDelegate.camSocketDisconnected();
    }
    return connectResult[0];
  }

  public boolean isConnected() {
    CFSocket socket = mSocket;
    if (socket == null) {
      return false;
    }
    return socket.isConnected();
  }

  public void disconnect() {
    // The flag is set before the notify, so the sender's check under mEventSend sees it whether or
    // not it is already waiting.
    mShouldStop = true;
    synchronized (mEventSend) {
      mEventSend.notify();
    }

    Thread threadSend = mThreadSend;
    if (threadSend != null) {
      try {
        threadSend.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    mThreadSend = null;

    // The socket is closed only after the join, so no write is still running when it closes. A
    // second call skips the join and closes again.
    try {
      CFSocket socket = mSocket;
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * sendVideo reads this length for key frames, so it must be set before the first key frame.
   */
  void setSpsPps(ByteBuffer data) {
    mSpsPps = new CFData(data);
  }

  void setOrientation(int value) {
    synchronized (mMutex) {
      // Held under mMutex so an orientation change never lands while a frame header is being
      // queued.
      mFrameHeaderVideo.setOrientation((short) value);
    }
  }

  void sendVideo(ByteBuffer data, boolean isKeyFrame) {
    synchronized (mMutex) {
      int size = data.remaining();
      if (isKeyFrame) {
        mFrameHeaderVideo.setFrameType(1);
        // The size counts SPS/PPS too, because the sender writes them after a key frame's header.
        // For example, 30 bytes of SPS/PPS and a 1000-byte frame give 1030.
        mFrameHeaderVideo.setFrameDataSize(mSpsPps.getDataLength() + size);
      }
      else {
        mFrameHeaderVideo.setFrameType(2);
        mFrameHeaderVideo.setFrameDataSize(size);
      }
      mTempData.copy(data);
      mBuffer.put(mFrameHeaderVideo, mTempData);
    }
    synchronized (mEventSend) {
      mEventSend.notify();
    }
  }

  void sendAudio(ByteBuffer data) {
    // When audio was disabled at construction, frames are dropped without queuing or signalling.
    if (mShouldSendAudio) {
      synchronized (mMutex) {
        int size = data.remaining();
        Log.d(TAG, "Audio len=" + size);
        mFrameHeaderAudio.setFrameDataSize(size);
        mTempData.copy(data);
        mBuffer.put(mFrameHeaderAudio, mTempData);
      }

      synchronized (mEventSend) {
        mEventSend.notify();
      }
    }
  }
}
