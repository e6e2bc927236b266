/*
 * Drives CameraImageActivity end to end against a VmsServer rooted in a temporary folder. The
 * preview texture is made available by hand, YUV frames are fed to imageAvailable, and the files
 * the server writes under out/ show what was uploaded. The Send button arms one upload, so the
 * frame before it and the second frame after it are dropped. The lens and Back buttons then show
 * that the chosen facing travels back in the result item.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.AutoFitTextureView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class CameraImageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachSendSendsTheNextFrameAsJpeg() throws Exception {
        VmsServer server = AppTestSupport.startServer(folder.getRoot());
        AppTestSupport.fakeDevice();
        Intent intent = new Intent(AppTestSupport.context(), CameraImageActivity.class);
        intent.putExtra(CameraImageActivity.kItemInfo,
                AppTestSupport.item("Office", server.getPort(), "1234", "VMSMobile", false));
        CameraImageActivity activity = Robolectric.buildActivity(CameraImageActivity.class, intent).setup().get();
        AutoFitTextureView texture = activity.findViewById(R.id.cam_image_texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The shadow TextureView never reports its surface by itself, so the listener is called
        // directly at 320x240, and the main looper is idled to run the work it posts.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();

        activity.imageAvailable(AppTestSupport.yuvImage(320, 240)); // no Send yet: dropped
        activity.findViewById(R.id.cam_image_SendButton).performClick();
        activity.imageAvailable(AppTestSupport.yuvImage(320, 240));
        activity.imageAvailable(AppTestSupport.yuvImage(320, 240)); // one Send, one image
        AppTestSupport.waitFor(() -> server.lines.stream().anyMatch(l -> l.startsWith("image image-1.jpg")));
        // Gives a second upload time to reach the server before checking that image-2.jpg was
        // never written.
        Thread.sleep(200);
        assertFalse(new File(folder.getRoot(), "out/image-2.jpg").exists());
        byte[] jpeg = Files.readAllBytes(new File(folder.getRoot(), "out/image-1.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the YUV frame was compressed before
        // sending.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        activity.findViewById(R.id.cam_image_FaceButton).performClick();
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, activity.mCameraFacing);
        activity.findViewById(R.id.cam_image_BackButton).performClick();
        // Back finishes with RESULT_OK and hands the item back, now marked as not facing back
        // after the switch to the front lens.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VMSCamItem item = shadowOf(activity).getResultIntent().getParcelableExtra(CameraImageActivity.kItemInfo);
        assertFalse(item.vmsCamFacingBack);
        server.stop();
    }
}
