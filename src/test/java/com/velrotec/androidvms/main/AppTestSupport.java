/*
 * Helpers for the Robolectric tests. They start a local server with two accounts and install
 * shadow cameras, pass-through encoders and a microphone. They also write camera items into the
 * app database and build camera images with padded, strided planes. fakeDevice must run before an
 * activity opens the camera or the encoders, and waitFor is how the tests wait on work done by
 * background threads. All helpers are static and use the Robolectric application as their Context.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.VmsServer;

/** Shared set-up of the tests: the stand-in server, the shadow cameras, test-made camera images. */
final class AppTestSupport {
    /**
     * Content of the setup.txt file that startServer gives the server.
     */
    static final String SETUP_TEXT = "ADD_USER = admin : x\r\n";

    /** Users admin:1234 (index 0) and guest:0000 (index 1), channel VMSMobile, version 7. */
    static VmsServer startServer(File dir) throws IOException {
        File setup = new File(dir, "setup.txt");
        // UTF_16 writes a byte-order mark, then the text as two-byte units.
        Files.write(setup.toPath(), SETUP_TEXT.getBytes(StandardCharsets.UTF_16));
        List<String[]> users = Arrays.asList(new String[] {"admin", "1234"}, new String[] {"guest", "0000"});
        // Tests read the port back with getPort, as CamMenuActivityTest does.
        return new VmsServer(0, users, Arrays.asList("VMSMobile"), 7, setup, new File(dir, "out")).start();
    }

    /** A back camera "0" with flash and a front camera "1" without, each with three sizes. */
    static void addCameras() {
        CameraManager manager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        // Ids 0 and 1 are what the edit screen stores as camBackId 0 and camFrontId 1, as
        // CamMenuActivityTest checks.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
    }

    /**
     * Cameras and their permissions, pass-through H.264 and AAC encoders with room for whole frames,
     * and a microphone that gives a chunk of 7s every 20 ms.
     */
    static void fakeDevice() {
        addCameras();
        Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Both codecs copy input to output unchanged, so the bytes sent match the frames queued;
        // buffers of 1 << 20 bytes hold a whole 640x480 I420 frame of 460800 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // Audio buffers are 1 << 16, or 65536, bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes 20 ms, which paces the reading thread instead of letting it
                    // spin.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Fills exactly the requested range and reports all of it read.
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
    }

    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Listed largest first; with an 800x800 limit the edit screen picks 640x480, as
        // CamMenuActivityTest checks.
        for (Size size : new Size[] {new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
            map.addOutputSize(34, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    static VMSCamItem item(String title, int port, String password, String channel, boolean audio) {
        return new VMSCamItem(title, "127.0.0.1", port, "admin", password, 0, channel, audio,
                1, 320, 240, 0, 320, 240);
    }

    static void insert(VMSCamItem... items) {
        // open returns the manager, so the calls can be chained; the manager is closed after all
        // inserts.
        CamDatabaseManager db = new CamDatabaseManager(context()).open();
        for (VMSCamItem item : items) {
            db.insert(item);
        }
        db.close();
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws IOException {
        // The socket closes when the try block ends, so the port is free and nothing listens on it
        // when it is returned.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep make the 10 s limit; each round first runs pending
        // main-looper tasks, so callbacks posted from other threads get delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }

    /**
     * A YUV_420_888 image as camera HALs give them: rows padded to a larger stride (0x55 in the padding),
     * chroma planes interleaved (pixel stride 2). Y is its column, U 90 and V 200.
     */
    static Image yuvImage(int width, int height) {
        // Each row carries 16 padding bytes, e.g. a stride of 336 for width 320, so a reader that
        // ignores the row stride picks up 0x55 bytes.
        int stride = width + 16;
        ByteBuffer y = ByteBuffer.allocate(stride * height);
        // One buffer holds U and V interleaved: height / 2 rows of stride bytes each, with U at
        // even columns and V at odd ones.
        ByteBuffer uv = ByteBuffer.allocate(stride * height / 2);
        for (int i = 0; i < stride * height; i++) {
            int column = i % stride;
            // The Y value is (byte) column, which goes negative past 127 and repeats every 256
            // columns.
            y.put(i, (byte) (column < width ? column : 0x55));
            if (i < stride * height / 2) {
                // Columns at width and beyond are padding; inside the row, even columns carry U
                // (90) and odd columns carry V (200).
                uv.put(i, (byte) (column >= width ? 0x55 : column % 2 == 0 ? 90 : 200));
            }
        }
        // V shares the interleaved bytes from one byte later; slice makes index 0 the first V
        // sample, so V at row r and column c is uv byte r * stride + c * 2 + 1.
        ByteBuffer v = uv.duplicate();
        v.position(1);
        // Y has pixel stride 1; U and V step over each other with stride 2.
        Image.Plane[] planes = {plane(y, stride, 1), plane(uv, stride, 2), plane(v.slice(), stride, 2)};
        // An Image with only the members these tests need; close does nothing, so closing it after
        // imageAvailable has no effect.
        return new Image() {
            @Override public int getFormat() { return 35; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
