/*
 * Streams live video, plus microphone audio when the item asks for it, from the device camera to a
 * server described by a VMSCamItem from the launching Intent. startSending builds and connects a
 * CamSocket, then starts a CamEncoderVideo and, if needed, audio capture feeding a
 * CamEncoderAudio, all writing to that socket. stopSending takes them down again. Frames arrive
 * through imageAvailable and audio blocks through a background thread, and both are passed on only
 * while mShouldSend is true. A lens switch stops the stream, restarts the camera and retries
 * sending after a delay. Socket link state comes back through the CamSocketDelegate callbacks,
 * which change the send button icon.
 */
package com.velrotec.androidvms.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.ImageUtils;

import org.opencv.core.Mat;

public class CameraVideoActivity extends CameraActivity implements CamSocketDelegate {
    private final static String TAG = "CameraActivityExVideo";
    public VMSCamItem mVMSCamItem;
    public static final String kItemInfo = "kItemInfo";

    private CamEncoderVideo mCamEncoderVideo;

    private int mRotationToSocket = 0;
    private boolean mShouldSend = false;
    /**
     * Set by switchFacing when a stream was live before the switch; the retry loop keeps trying
     * only while it is true.
     */
    private boolean m_shouldRestartSending = false;
    /**
     * Counts delayed restart attempts and is reset to 0 before each new series of attempts.
     */
    int mTrialCount = 0;
    private CamSocket mSocket;

    public AudioRecord mAudioRecord = null;
    private CamEncoderAudio mCamEncoderAudio = null;
    /**
     * Written on the UI thread and polled by the audio thread; volatile makes the loop see the
     * stop request.
     */
    private volatile boolean mAudioShouldKeepGoing;
    private Thread mAudioThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_cam);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        mVMSCamItem = intent.getParcelableExtra(kItemInfo);

        findViewById(R.id.camSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles on mShouldSend, which becomes true only after a connection
                // and a running video encoder are both in place.
                if (!mShouldSend) {
                    startSending();
                } else {
                    stopSending();
                }
            }
        });

        findViewById(R.id.camTorchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashLightToggle();
            }
        });

        findViewById(R.id.camFaceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    switchFacing(CameraCharacteristics.LENS_FACING_FRONT);
                } else {
                    switchFacing(CameraCharacteristics.LENS_FACING_BACK);
                }
            }
        });

        findViewById(R.id.camBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        initCamera(R.id.texture);

        if (mVMSCamItem.vmsCamFacingBack) {
            startCamera(CameraCharacteristics.LENS_FACING_BACK);
        } else {
            // The torch button starts hidden on the front lens. switchFacing later shows or hides
            // it according to isFlashLightAvailable.
            findViewById(R.id.camTorchButton).setVisibility(View.INVISIBLE);

            startCamera(CameraCharacteristics.LENS_FACING_FRONT);
        }

        // Sending starts immediately. If mCameraVideoSize is still null, startSending returns and
        // nothing is sent until the button is tapped.
        startSending();

        Configuration config = getResources().getConfiguration();
        changeButtonPositionsAccordingToOrientation(config.orientation);
    }

    @Override
    protected Size getCameraVideoSize(int cameraFacing) {
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return new Size(mVMSCamItem.camFrontWidth, mVMSCamItem.camFrontHeight);
        } else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return new Size(mVMSCamItem.camBackWidth, mVMSCamItem.camBackHeight);
        }
        return null;
    }

    @Override
    protected  int getCameraVideoBitrate(int cameraFacing) {
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return mVMSCamItem.camFrontBitrate;
        } else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return mVMSCamItem.camBackBitrate;
        }
        return 0;
    }

    @Override
    protected final String getCameraId(int cameraFacing) {
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return String.format("%d", mVMSCamItem.camFrontId);
        } else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return String.format("%d", mVMSCamItem.camBackId);
        }
        return "";
    }

    private void switchFacing(int cameraFacing) {
        // The torch is switched off before moving to the front lens.
        if (mFlashLightStatus && cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            flashLightOff();
        }

        m_shouldRestartSending = false;
        // A non-null video encoder means a stream is live, so it is stopped before the camera
        // restarts and marked to be restarted.
        if (mCamEncoderVideo != null) {
            stopSending();
            m_shouldRestartSending = true;
        }

        startCamera(cameraFacing);

        if (isFlashLightAvailable()) {
            findViewById(R.id.camTorchButton).setVisibility(View.VISIBLE);
            ImageButton torchButton = findViewById(R.id.camTorchButton);
            torchButton.setImageResource(R.drawable.flash);
        } else {
            findViewById(R.id.camTorchButton).setVisibility(View.INVISIBLE);
        }

        if (m_shouldRestartSending) {
            mTrialCount = 0;
            tryStartSending();
        }
    }

    private void tryStartSending(){
        // Handler() binds to the calling thread's looper, so each attempt runs on the UI thread
        // 1500 ms after it was scheduled.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                startSending();
                // mTrialCount starts at 0, and a failed attempt reschedules only at counts 0, 1
                // and 2. That allows at most four attempts, 1.5 s apart.
                if (mSocket == null) {
                    // after the last retry give up; a failed connect has already shown its error
                    if (m_shouldRestartSending && mTrialCount < 3) {
                        // Clears any partial state before the next attempt is scheduled.
                        stopSending();
                        Log.d(TAG, "tryStartSending: trail count =" + mTrialCount);
                        tryStartSending();
                    }
                }

                mTrialCount++;
            }
        };
        handler.postDelayed(r, 1500);
    }

    private void startSending(){
        // Without a camera size neither the socket nor the encoder can be set up.
        if(mCameraVideoSize == null)
            return;

        mSocket = new CamSocket(this, mVMSCamItem.vmsCamAudioIncluded);

        // Applies the last stored rotation to the new socket, because setOrientationToSocket only
        // stored it while mSocket was null.
        setOrientationToSocket(mRotationToSocket);

        mSocket.setVideoSize(mCameraVideoSize.getWidth(), mCameraVideoSize.getHeight());

        if (mSocket.connect(mVMSCamItem.address, mVMSCamItem.port, mVMSCamItem.vmsChannelAlias, mVMSCamItem.userIdIdx)) {
            mCamEncoderVideo = new CamEncoderVideo();
            // The encoder writes into mSocket, and audio starts only after video has started.
            // mShouldSend then lets both pass data on.
            if (mCamEncoderVideo.start(mCameraVideoSize.getWidth(), mCameraVideoSize.getHeight(), mBitRate, mSocket)){
                if (mVMSCamItem.vmsCamAudioIncluded) {
                    startAudio();
                }
                mShouldSend = true;
            } else {
                // mSocket stays non-null in this case, so tryStartSending does not schedule
                // another attempt.
                mCamEncoderVideo = null;
                mSocket.disconnect();
            }

        } else {
            // A failed connect shows the socket's error text and clears mSocket, which is the
            // value the retry loop checks.
            showToast(mSocket.mErrorMessage);

            mSocket = null;
        }
    }

    private void stopSending() {
        // The flag drops first so that imageAvailable and the audio thread stop handing on data
        // before the socket closes.
        mShouldSend = false;

        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }

        if (mCamEncoderAudio != null) {
            // stopAudio joins the audio thread before the encoder is closed, so no offer reaches a
            // closed encoder.
            stopAudio();
            mCamEncoderAudio.close();
            mCamEncoderAudio = null;
        }

        if (mCamEncoderVideo != null) {
            mCamEncoderVideo.finish();
            mCamEncoderVideo = null;
        }
    }

    @Override
    protected void setOrientationToSocket(int rotation) {
        // The rotation is stored even when there is no socket, so startSending can apply it later.
        mRotationToSocket = rotation;
        if (mSocket == null)
            return;

        // Display rotation maps to the socket value as follows: 0 gives 1 on the back lens and 3
        // on the front, 90 gives 0, 180 gives 3 on the back and 1 on the front, and 270 gives 2.
        // Any other value sends nothing.
        switch (rotation) {
            case Surface.ROTATION_0:
                if (mCameraFacing == CameraCharacteristics.LENS_FACING_BACK)
                    mSocket.setOrientation(1);
                else
                    mSocket.setOrientation(3);
                break;

            case Surface.ROTATION_90:
                mSocket.setOrientation(0);
                break;

            case Surface.ROTATION_180:
                if (mCameraFacing == CameraCharacteristics.LENS_FACING_BACK)
                    mSocket.setOrientation(3);
                else
                    mSocket.setOrientation(1);
                break;

            case Surface.ROTATION_270:
                mSocket.setOrientation(2);
                break;
        }
    }

    @Override
    protected void changeButtonPositionsAccordingToOrientation(int newOrientation) {
        super.changeButtonPositionsAccordingToOrientation(newOrientation);

        View buttonView;
        RelativeLayout.LayoutParams params;

        buttonView = findViewById(R.id.camFaceButton);
        params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
        // Landscape puts the face button in the vertical middle of the end edge, and portrait in
        // the horizontal middle of the bottom. Each branch removes the rules the other adds,
        // because the params keep earlier rules.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        Log.d(TAG, "onConfigurationChanged newOrientation=" + newOrientation);
        buttonView.setLayoutParams(params);
    }

    @Override
    protected void finishActivity(){
        // Teardown runs in this order: torch off, audio thread stopped, stream closed, camera
        // closed. The item then goes back to the caller as the result.
        flashLightOff();
        stopAudio();
        stopSending();
        closeCamera();

        Intent intent = new Intent();
        intent.putExtra(CameraVideoActivity.kItemInfo, mVMSCamItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void stopAudio(){
        // Clearing the flag ends the loop after its current read returns. join waits for that
        // before the recorder is stopped and released, so read never runs on a released recorder.
        mAudioShouldKeepGoing = false;
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAudioThread = null;
        }

        if (mAudioRecord != null){
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private void startAudio(){
        // The minimum size comes from AudioTrack's output settings and serves as both the record
        // buffer and the block size for each read. At 44.1 kHz, stereo, 16-bit, one second of
        // sound is 44100 × 2 × 2 = 176400 bytes.
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mAudioRecord.startRecording();
        mCamEncoderAudio = new CamEncoderAudio(mSocket);
        mAudioShouldKeepGoing = true;
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The same array is filled by every read and passed to offer each time.
                byte data[] = new byte[bufferSize];
                while (mAudioShouldKeepGoing) {
                    mAudioRecord.read(data, 0, bufferSize);
                    // Blocks read while mShouldSend is false are discarded.
                    if (mShouldSend)
                        mCamEncoderAudio.offer(data);
                }
            }});
        mAudioThread.start();
    }

    @Override
    protected void imageAvailable(final Image image) {
        // mShouldSend gates on an active stream, and the encoder null check covers the moments
        // around teardown.
        if (!mShouldSend || mCamEncoderVideo == null)
            return;

        // Each frame is converted to an OpenCV Mat before the encoder takes it.
        Mat mat = ImageUtils.imageToMat(image);
        mCamEncoderVideo.addFrame(mat);
    }

    @Override
    public void camSocketConnected() {
        // Views may only be changed on the main thread, so the icon update is posted to the main
        // looper whatever thread the socket calls from.
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "camSocketConnected");

                ImageButton sendButton = findViewById(R.id.camSendButton);
                sendButton.setImageResource(R.drawable.record);
            }
        });
    }

    @Override
    public void camSocketDisconnected() {
        // Posted to the main looper for the same reason as camSocketConnected.
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "camSocketDisconnected");

                ImageButton sendButton = findViewById(R.id.camSendButton);
                sendButton.setImageResource(R.drawable.record_off);
            }
        });
    }
}
