/*
 * Shows a camera preview set up from a VMSCamItem passed in the launching Intent. Each time the
 * send button is tapped, it encodes the next camera frame and pushes it to the item's address and
 * port over a short-lived socket. The send button only raises a flag. imageAvailable, called with
 * each frame, consumes that flag, so several taps before the next frame still produce a single
 * send. Size, bitrate and camera id for either lens come from the item's front or back fields. The
 * face button restarts the camera on the other lens and records that choice in the item, which
 * finishActivity hands back to the caller as the result.
 */
package com.velrotec.androidvms.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.CFSocket;
import com.velrotec.androidvms.lib.CFUInt32;

public class CameraImageActivity extends CameraActivity{
    private final static String TAG = "CamVideoActivity";
    /**
     * Read from the Intent in onCreate and returned in finishActivity, with vmsCamFacingBack
     * updated if the lens was switched.
     */
    public VMSCamItem mVMSCamItem;
    public static final String kItemInfo = "kItemInfo";

    private int mRotationToSocket = 0;
    /**
     * Set by a tap and cleared by imageAvailable before encoding, so every send needs its own tap.
     */
    private boolean mShouldSend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_cam_image);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        mVMSCamItem = intent.getParcelableExtra(kItemInfo);

        findViewById(R.id.cam_image_SendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShouldSend = true;
            }
        });

        findViewById(R.id.cam_image_FaceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping vmsCamFacingBack makes the activity open on the same lens next time,
                // because onCreate chooses the starting lens from that flag.
                if (mCameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    switchFacing(mVMSCamItem.camBackWidth, mVMSCamItem.camBackHeight, CameraCharacteristics.LENS_FACING_FRONT);

                    mVMSCamItem.vmsCamFacingBack = false;
                } else {
                    switchFacing(mVMSCamItem.camFrontWidth, mVMSCamItem.camFrontHeight, CameraCharacteristics.LENS_FACING_BACK);

                    mVMSCamItem.vmsCamFacingBack = true;
                }
            }
        });

        findViewById(R.id.cam_image_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // The texture view is set up before startCamera opens the lens named by the item.
        initCamera(R.id.cam_image_texture);

        if (mVMSCamItem.vmsCamFacingBack) {
            startCamera(CameraCharacteristics.LENS_FACING_BACK);
        } else {
            startCamera(CameraCharacteristics.LENS_FACING_FRONT);
        }

        // Places the buttons for the orientation the activity starts in.
        Configuration config = getResources().getConfiguration();
        changeButtonPositionsAccordingToOrientation(config.orientation);
    }

    @Override
    protected Size getCameraVideoSize(int cameraFacing) {
        // Any facing value other than front or back falls through to the fallback values at the
        // end of these three methods.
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
            // Ids are kept as ints in the item, and camera2 takes them as decimal strings, so id 1
            // becomes "1".
            return String.format("%d", mVMSCamItem.camFrontId);
        } else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return String.format("%d", mVMSCamItem.camBackId);
        }
        return "";
    }

    private void switchFacing(int width, int height, int cameraFacing) {
        startCamera(cameraFacing);
    }

    @Override
    protected void setOrientationToSocket(int rotation) {
        mRotationToSocket = rotation;
    }

    @Override
    protected void changeButtonPositionsAccordingToOrientation(int newOrientation) {
        super.changeButtonPositionsAccordingToOrientation(newOrientation);

        View buttonView;
        RelativeLayout.LayoutParams params;

        buttonView = findViewById(R.id.cam_image_FaceButton);
        params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
        // Landscape puts the face button in the vertical middle of the end edge, and portrait puts
        // it in the horizontal middle of the bottom. Each branch removes the rules the other
        // branch adds, because the same params object keeps any rules added earlier.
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
        // Setting the params again makes the view pick up the changed rules.
        buttonView.setLayoutParams(params);
    }

    @Override
    protected void finishActivity(){
        Intent intent = new Intent();
        intent.putExtra(CameraImageActivity.kItemInfo, mVMSCamItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void imageAvailable(final Image image) {
        if (!mShouldSend)
            return;

        mShouldSend = false;
        // Encoding runs on the thread that delivers the frame, so the network thread receives only
        // the byte array and not the Image.
        final byte[] encoded = encodeImage(image);

        // A new thread for each send keeps the connect and write off the frame callback.
        new Thread(()->{
            // try-with-resources closes the socket after the write or on any exception. Failures
            // are only printed, and a socket that did not connect is skipped without error.
            try (CFSocket socket = new CFSocket(mVMSCamItem.address, mVMSCamItem.port)) {
                if (!socket.isConnected())
                    return;

                // Message layout is a 32-bit command type of 0, then a 32-bit byte count, then the
                // encoded bytes. For a 50000-byte image, the two header fields carry 0 and 50000.
                CFUInt32 cmdType = new CFUInt32();
                CFUInt32 cmdLen = new CFUInt32();
                cmdType.set(0L);
                socket.write(cmdType);

                cmdLen.set(encoded.length);
                socket.write(cmdLen);
                socket.write(encoded, encoded.length);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

}
