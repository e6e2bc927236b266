/*
 * Tests CameraVideoActivity's path from login and channel join to what a VmsServer records: the
 * lines it logs and the .h264 and .aac files it writes under out/. Frames come from calls to
 * imageAvailable, and audio comes from the shadow recorder. Each test starts the server in a
 * temporary folder and calls AppTestSupport.fakeDevice, and tearDown stops the server and clears
 * the static codec and audio shadows. The activity is reached either through a CamMenuActivity row
 * button, which logs in off the UI thread before starting it, or directly through openDirectly.
 * The Send button's drawable, record or record_off, shows whether the channel is joined.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.AutoFitTextureView;
import com.velrotec.androidvms.lib.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(folder.getRoot());
        AppTestSupport.fakeDevice();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // ShadowMediaCodec and ShadowAudioRecord keep static state, so clearing it stops one
        // test's codecs and audio source from reaching the next.
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    private boolean logged(String line) {
        return server.lines.contains(line);
    }

    /**
     * Streams over server.lines while holding its lock, since lines can still be appended while
     * the activity keeps sending.
     */
    private boolean loggedStart(String prefix) {
        synchronized (server.lines) {
            return server.lines.stream().anyMatch(l -> l.startsWith(prefix));
        }
    }

    /**
     * Reads back the resource id the Send button's drawable was made from; the tests expect record
     * while the channel is joined and record_off after it closes or fails to open.
     */
    private static int sendIcon(Activity activity) {
        ImageButton send = activity.findViewById(R.id.camSendButton);
        return shadowOf(send.getDrawable()).getCreatedFromResId();
    }

    /** Makes the preview texture available, as the shadow TextureView never does by itself. */
    private static void showPreview(Activity activity) {
        AutoFitTextureView texture = activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips the menu's login by putting userIdIdx 0 into the item itself, so setup joins the
     * channel as user 0; audio decides whether the microphone and the AAC stream are used.
     */
    private ActivityController<CameraVideoActivity> openDirectly(boolean audio) {
        VMSCamItem item = AppTestSupport.item("Office", server.getPort(), "1234", "VMSMobile", audio);
        item.userIdIdx = 0;
        Intent intent = new Intent(AppTestSupport.context(), CameraVideoActivity.class);
        intent.putExtra(CameraVideoActivity.kItemInfo, item);
        return Robolectric.buildActivity(CameraVideoActivity.class, intent).setup();
    }

    @Test
    public void imageToMatPacksPaddedInterleavedPlanesAsI420() {
        Mat mat = ImageUtils.imageToMat(AppTestSupport.yuvImage(320, 240));
        // A 320x240 I420 image needs 240 rows of Y plus 120 rows for the quarter-size U and V
        // planes, so 240 * 1.5 = 360 rows of 320 bytes.
        assertEquals(360, mat.rows());
        assertEquals(320, mat.cols());
        byte[] row = new byte[320];
        mat.get(239, 0, row); // last Y row: no padding bytes
        assertEquals((byte) 319, row[319]);
        // 60 rows * 320 = 19200 bytes of U, so U fills rows 240 to 299 and V fills rows 300 to
        // 359, and each range is checked at both ends.
        mat.get(240, 0, row); // U from even bytes, V after 160x120 of U
        assertEquals(90, row[0] & 0xff);
        mat.get(299, 0, row);
        assertEquals(90, row[319] & 0xff);
        mat.get(300, 0, row);
        assertEquals(200, row[0] & 0xff);
        mat.get(359, 0, row);
        assertEquals(200, row[319] & 0xff);
    }

    @Test
    public void rearButtonStreamsCameraFramesToTheChannel() throws Exception {
        AppTestSupport.insert(AppTestSupport.item("Office", server.getPort(), "1234", "VMSMobile", false));
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.itemButtonRearCam).performClick();
        // The menu logs in on a background thread, so the test waits for the started activity
        // instead of checking at once.
        AppTestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        assertTrue(logged("login 20 admin: user index 0"));

        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        CameraVideoActivity video = Robolectric.buildActivity(CameraVideoActivity.class, started).setup().get();
        assertTrue(logged("join VMSMobile by user 0: 0"));
        // The record icon means the join has been answered, so frames fed after this wait reach an
        // open channel.
        AppTestSupport.waitFor(() -> sendIcon(video) == R.drawable.record);
        showPreview(video);

        video.imageAvailable(AppTestSupport.yuvImage(320, 240));
        // 320x240 is MT_VIDEO_RESOLUTION code 34; the back camera at rotation 0 is orientation 1
        AppTestSupport.waitFor(() -> logged("frame type=2 size=115200 orientation=1 codec=2 mediaInfo=34"));
        assertEquals(115200, new File(folder.getRoot(), "out/VMSMobile.h264").length());

        video.findViewById(R.id.camSendButton).performClick();
        // The first click closes the channel and the second joins again, which the two identical
        // join lines counted below confirm.
        AppTestSupport.waitFor(() -> sendIcon(video) == R.drawable.record_off && logged("channel VMSMobile closed"));
        video.findViewById(R.id.camSendButton).performClick();
        AppTestSupport.waitFor(() -> sendIcon(video) == R.drawable.record);
        assertEquals(2, server.lines.stream().filter(l -> l.equals("join VMSMobile by user 0: 0")).count());

        video.mVMSCamItem.title = "Renamed";
        video.findViewById(R.id.camBackButton).performClick();
        assertTrue(video.isFinishing());
        // The result is handed to the menu by hand; the menu stores the returned item and with it
        // the renamed title.
        shadowOf(menu).receiveResult(started, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertEquals(java.util.List.of("Renamed"), CamMenuActivityTest.storedTitles());
    }

    @Test
    public void wrongPasswordAndUnknownChannelToast() throws Exception {
        AppTestSupport.insert(AppTestSupport.item("Office", server.getPort(), "bad", "VMSMobile", false));
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.itemButtonFrontCam).performClick();
        assertEquals(null, ShadowToast.getLatestToast()); // the login runs off the UI thread
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failed login shows the server's address and port in the toast, and no camera
        // activity is started.
        assertEquals("Connection Failed\n(127.0.0.1:" + server.getPort() + ")", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());

        VMSCamItem item = AppTestSupport.item("Office", server.getPort(), "1234", "Garage", false);
        Intent intent = new Intent(AppTestSupport.context(), CameraVideoActivity.class);
        intent.putExtra(CameraVideoActivity.kItemInfo, item);
        CameraVideoActivity video = Robolectric.buildActivity(CameraVideoActivity.class, intent).setup().get();
        // Idling runs the work posted to the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown CamID", ShadowToast.getTextOfLatestToast());
        // A channel the server doesn't know leaves Send on record_off.
        assertEquals(R.drawable.record_off, sendIcon(video));
    }

    @Test
    public void audioIncludedSendsAacFramesInTheStream() throws Exception {
        CameraVideoActivity video = openDirectly(true).get();
        // No frames are fed here, so the type=3 lines, logged with codec 5 and mediaInfo 25, can
        // come only from the microphone path.
        AppTestSupport.waitFor(() -> loggedStart("frame type=3 "));
        String audio = server.lines.stream().filter(l -> l.startsWith("frame type=3 ")).findFirst().get();
        assertTrue(audio, audio.endsWith(" codec=5 mediaInfo=25"));
        video.findViewById(R.id.camBackButton).performClick();
        AppTestSupport.waitFor(() -> logged("channel VMSMobile closed"));
        // The AAC file is checked only after Back has closed the channel.
        assertTrue(new File(folder.getRoot(), "out/VMSMobile.aac").length() > 0);
    }

    @Test
    public void torchFaceAndRotationControlTheStream() throws Exception {
        ActivityController<CameraVideoActivity> controller = openDirectly(false);
        CameraVideoActivity video = controller.get();
        assertEquals(null, video.mAudioRecord); // audio not included: the microphone stays off
        showPreview(video);
        View torch = video.findViewById(R.id.camTorchButton);
        torch.performClick();
        assertTrue(video.mFlashLightStatus);
        torch.performClick();
        assertEquals(false, video.mFlashLightStatus);

        // turn to landscape at rotation 90: the face button moves to the end, frames carry orientation 0
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(video.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The display rotation is set before the configuration change, so the activity sees
        // ROTATION_90 when it lays out again.
        controller.configurationChange(landscape);
        View face = video.findViewById(R.id.camFaceButton);
        // getRules()[CENTER_VERTICAL] is nonzero only when the face button carries that rule,
        // which the landscape layout gives it.
        assertTrue(((RelativeLayout.LayoutParams) face.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL] != 0);
        video.imageAvailable(AppTestSupport.yuvImage(320, 240));
        AppTestSupport.waitFor(() -> logged("frame type=2 size=115200 orientation=0 codec=2 mediaInfo=34"));

        // the front lens has no flash; the running stream restarts on it after 1.5 s
        torch.performClick();
        assertTrue(video.mFlashLightStatus);
        face.performClick();
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, video.mCameraFacing);
        assertEquals(false, video.mFlashLightStatus);
        assertEquals(View.INVISIBLE, torch.getVisibility());
        AppTestSupport.waitFor(() -> logged("channel VMSMobile closed"));
        // idleFor advances the main looper's clock past the 1.5 s delay so the posted restart
        // runs; 1600 ms leaves 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        AppTestSupport.waitFor(() -> sendIcon(video) == R.drawable.record);
        // There are two joins: one from setup and one after the lens switch.
        assertEquals(2, server.lines.stream().filter(l -> l.equals("join VMSMobile by user 0: 0")).count());
        video.findViewById(R.id.camBackButton).performClick();
    }
}
