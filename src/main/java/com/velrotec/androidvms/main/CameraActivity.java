/*
 * Runs the camera2 lifecycle shared by the camera screens. initCamera starts a background image
 * thread and waits for the preview texture, startCamera takes the size and bit rate for a facing
 * and opens that camera, and createSession joins the two once both exist, whichever arrives first.
 * Each frame goes to imageAvailable on the image thread and is closed as soon as that call
 * returns, so subclasses must not keep the Image. The torch state lives in mFlashLightStatus and
 * is applied through the repeating request. closeCamera tears down session, device and reader, and
 * startCamera calls it before switching facing.
 */
package com.velrotec.androidvms.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotec.androidvms.lib.AutoFitTextureView;
import com.velrotec.androidvms.lib.ImageUtils;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.Arrays;

/**
 * Base of the camera screens: previews camera getCameraId(facing) with camera2 on the layout's
 * AutoFitTextureView and hands every frame, as YUV_420_888 of mCameraVideoSize, to imageAvailable.
 */
public abstract class CameraActivity extends AppCompatActivity {
    private final static String TAG = "CameraActivity";

    /**
     * The facing last passed to startCamera; back until then.
     */
    protected int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Null until startCamera; fitPreview returns early while it is null.
     */
    protected Size mCameraVideoSize;
    /**
     * Bit rate for the current facing, taken from the subclass in startCamera.
     */
    protected int mBitRate;
    /**
     * Torch wanted on; startCamera does not reset it, so the next session's updateRequest applies
     * it again.
     */
    protected boolean mFlashLightStatus = false;

    private AutoFitTextureView mTextureView;
    /**
     * Set before openCamera, so isFlashLightAvailable answers even if the open later fails.
     */
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mRequestBuilder;
    private ImageReader mImageReader;
    /**
     * Runs the ImageReader callbacks, which keeps the work in imageAvailable off the main thread.
     */
    private HandlerThread mImageThread;

    protected abstract Size getCameraVideoSize(int cameraFacing);

    protected abstract int getCameraVideoBitrate(int cameraFacing);

    protected abstract String getCameraId(int cameraFacing);

    protected abstract void setOrientationToSocket(int rotation);

    protected abstract void finishActivity();

    protected abstract void imageAvailable(Image image);

    protected void initCamera(int textureViewId) {
        // The thread must be running before createSession, which builds a Handler on its looper.
        mImageThread = new HandlerThread("CameraImages");
        mImageThread.start();
        mTextureView = findViewById(textureViewId);
        // The texture may become available before or after the camera opens; both paths call
        // createSession, which goes ahead only when both are ready.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                createSession();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Takes the size and bit rate of this facing at once, then (re)opens its camera. The capture
     * session starts when both the camera and the preview texture are there.
     */
    protected void startCamera(int cameraFacing) {
        // Closing first drops any session built for the previous facing's size, so createSession
        // builds a new one.
        closeCamera();
        mCameraFacing = cameraFacing;
        mCameraVideoSize = getCameraVideoSize(cameraFacing);
        mBitRate = getCameraVideoBitrate(cameraFacing);
        // Reports the current display rotation through setOrientationToSocket before any frame
        // flows.
        setOrientationToSocket(getWindowManager().getDefaultDisplay().getRotation());
        fitPreview(getResources().getConfiguration().orientation);

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // An unknown id throws here or in openCamera; the exception is only logged and no
            // camera is opened.
            mCharacteristics = manager.getCameraCharacteristics(getCameraId(cameraFacing));
            // With a null handler, the callbacks run on the looper of the thread that calls
            // startCamera.
            manager.openCamera(getCameraId(cameraFacing), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Clearing mCameraDevice makes later createSession calls return early until
                    // the camera is opened again.
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    mCameraDevice = null;
                }
            }, null);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "startCamera", e);
        }
    }

    private void createSession() {
        // Covers both arrival orders and repeat calls: it returns until the device and the texture
        // both exist, and once a session exists.
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable() || mCaptureSession != null) {
            return;
        }
        int width = mCameraVideoSize.getWidth();
        int height = mCameraVideoSize.getHeight();
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // Sizes the preview stream to the video size, not the view size; the view's shape is set
        // separately by fitPreview.
        texture.setDefaultBufferSize(width, height);
        Surface previewSurface = new Surface(texture);
        // With two images and acquireLatestImage, a slow imageAvailable skips older frames instead
        // of stalling the stream.
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            // Null when no new image has arrived since the last acquire.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                imageAvailable(image);
            } finally {
                // Closing in finally hands the buffer back to the reader even if imageAvailable
                // throws; without it the reader runs out of its two images and delivers nothing
                // more.
                image.close();
            }
        }, new Handler(mImageThread.getLooper()));
        try {
            // One TEMPLATE_RECORD request targets both surfaces, so the preview and the frames
            // come from the same stream.
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mRequestBuilder.addTarget(previewSurface);
            mRequestBuilder.addTarget(mImageReader.getSurface());
            // The session callbacks run on the main looper, so mCaptureSession is set, and
            // updateRequest runs, there.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            updateRequest();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showToast("Camera configuration failed");
                        }
                    }, new Handler(getMainLooper()));
        } catch (CameraAccessException e) {
            Log.e(TAG, "createSession", e);
        }
    }

    /**
     * The repeating request carries the torch state.
     */
    private void updateRequest() {
        // Before the session is configured, a torch change is only recorded; onConfigured calls
        // this method to apply it.
        if (mCaptureSession == null) {
            return;
        }
        mRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        mRequestBuilder.set(CaptureRequest.FLASH_MODE,
                mFlashLightStatus ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            // Replaces the running repeating request; no capture callback is needed.
            mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
        } catch (CameraAccessException | IllegalStateException e) {
            // The session may have been closed in the meantime; the torch change is then only
            // logged.
            Log.e(TAG, "updateRequest", e);
        }
    }

    protected void closeCamera() {
        // Session, then device, then reader, each set to null so the next startCamera and
        // createSession start from nothing.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    protected boolean isFlashLightAvailable() {
        if (mCharacteristics == null) {
            return false;
        }
        Boolean available = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // The key is optional, so a null answer counts as no flash.
        return available != null && available;
    }

    protected void flashLightToggle() {
        // Without a flash unit, the toggle leaves mFlashLightStatus as it was.
        if (!isFlashLightAvailable()) {
            return;
        }
        mFlashLightStatus = !mFlashLightStatus;
        updateRequest();
    }

    protected void flashLightOff() {
        // Records off even with no flash or no session; the request changes only when a session
        // exists.
        mFlashLightStatus = false;
        updateRequest();
    }

    protected void showToast(String text) {
        // Posts to the UI thread, so camera and image threads can call it.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * The image as JPEG bytes.
     */
    protected byte[] encodeImage(Image image) {
        // The I420 Mat is single-channel with height * 3 / 2 rows, e.g. 720x640 for a 640x480
        // image, and cvtColor turns it into a 480x640 three-channel BGR Mat.
        Mat yuv = ImageUtils.imageToMat(image);
        Mat bgr = new Mat();
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_I420);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, jpeg);
        return jpeg.toArray();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeButtonPositionsAccordingToOrientation(newConfig.orientation);
        // The rotation is read again, because a configuration change can turn the display without
        // startCamera running.
        setOrientationToSocket(getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * Subclasses move their buttons and call this through super.
     */
    protected void changeButtonPositionsAccordingToOrientation(int orientation) {
        fitPreview(orientation);
    }

    /**
     * Camera sizes are landscape, so a portrait screen shows the preview turned: height by width.
     */
    private void fitPreview(int orientation) {
        // Returns early while the view or the size is missing, that is, before initCamera and
        // startCamera have both run.
        if (mTextureView == null || mCameraVideoSize == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // E.g. 1280x720 sets 1280:720 in landscape, and 720:1280 in portrait.
            mTextureView.setAspectRatio(mCameraVideoSize.getWidth(), mCameraVideoSize.getHeight());
        } else {
            mTextureView.setAspectRatio(mCameraVideoSize.getHeight(), mCameraVideoSize.getWidth());
        }
    }

    @Override
    protected void onDestroy() {
        // The camera closes first, then the image thread; quitSafely lets image callbacks that are
        // already queued finish.
        closeCamera();
        if (mImageThread != null) {
            mImageThread.quitSafely();
        }
        super.onDestroy();
    }
}
