/*
 * Exercises the client's protocol classes over real sockets: RemoteConnectionManager, CFSocket's
 * string writing and small-file transfer, VMSSettings parsing, and CamSocket's channel join and
 * frame sending. Most tests talk to a VmsServer started in a temporary folder and inspect its
 * logged lines and its out/ files. Others use a bare ServerSocket driven by peer, which sends
 * chosen bytes and returns what the client wrote. That reaches replies the server doesn't give,
 * such as a close with no answer, a bad checksum or data split across reads.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrotec.androidvms.lib.CFSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import stubs.VmsServer;

/** The client's protocol code against the stand-in server: remote login, setup file, CamSocket's stream. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void remoteConnectionManagerLogsInAndReadsTheVersion() throws Exception {
        RemoteConnectionManager manager = new RemoteConnectionManager("127.0.0.1", server.getPort());
        assertTrue(manager.connect());
        // A wrong password gives false, while the guest account's own password passes.
        assertFalse(manager.checkAuthentication("admin", "bad"));
        assertTrue(manager.checkAuthentication("guest", "0000"));
        // checkAuthenticationEx tells the cases apart by number: 1 for a refused password, 0 for
        // success, and, further down, -1 when the peer closes without answering.
        assertEquals(1, manager.checkAuthenticationEx("admin", "bad"));
        assertEquals(0, manager.checkAuthenticationEx("admin", "1234"));
        assertTrue(server.lines.contains("account data for admin"));
        assertEquals(7, manager.getServerVersion());
        assertTrue(manager.disconnect());

        // Connecting to a port with no listener returns false rather than throwing.
        assertFalse(new RemoteConnectionManager("127.0.0.1", AppTestSupport.closedPort()).connect());

        try (ServerSocket silent = new ServerSocket(0)) { // closes without a reply
            CompletableFuture<byte[]> peer = peer(silent);
            RemoteConnectionManager unanswered = new RemoteConnectionManager("127.0.0.1", silent.getLocalPort());
            assertTrue(unanswered.connect());
            assertEquals(-1, unanswered.checkAuthenticationEx("admin", "1234"));
            unanswered.disconnect();
            // get() waits for the accepting side to finish and rethrows any error it hit.
            peer.get();
        }
    }

    /** Accepts one client, sends it the pieces 100 ms apart, then returns all that it wrote until it closed. */
    static CompletableFuture<byte[]> peer(ServerSocket server, byte[]... pieces) {
        // Runs on the common fork-join pool; checked errors are wrapped in RuntimeException, so
        // get() reports them as an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = server.accept()) {
                for (byte[] piece : pieces) {
                    client.getOutputStream().write(piece);
                    client.getOutputStream().flush();
                    // The 100 ms pause makes each piece arrive on its own, so the client has to
                    // assemble a message from several reads.
                    Thread.sleep(100);
                }
                // Shutting down output gives the client end-of-stream, while reading on collects
                // everything it wrote until it closed.
                client.shutdownOutput();
                return client.getInputStream().readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void stringsAreWrittenAsTheirEncodedBytes() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<byte[]> peer = peer(server);
            CFSocket socket = new CFSocket("127.0.0.1", server.getLocalPort());
            byte[] name = "Zoë".getBytes();
            // An 8-byte field holds the encoded bytes followed by zero padding, the same result
            // Arrays.copyOf gives in the check below.
            socket.write(8, "Zoë");
            socket.write(4, "abcdef"); // longer than its field: cut to it
            // writeStringA puts a little-endian int length before the bytes, which getInt reads
            // back.
            socket.writeStringA("Zoë");
            socket.close();

            ByteBuffer written = ByteBuffer.wrap(peer.get()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            byte[] field = new byte[8];
            written.get(field);
            assertArrayEquals(java.util.Arrays.copyOf(name, 8), field);
            byte[] cut = new byte[4];
            written.get(cut);
            assertArrayEquals("abcd".getBytes(), cut);
            assertEquals(name.length, written.getInt());
            byte[] rest = new byte[written.remaining()];
            written.get(rest);
            assertArrayEquals(name, rest);
        }
    }

    @Test
    public void setupFileIsParsedForDevicesAndTheUser() throws Exception {
        String text = "# setup\r\n"
                + "ADD_IPDEVICE = 5:a:b:c:d:e:f:g:h:i:j:k:l:m:n:o:p: Gate \r\n"
                + "ADD_IPDEVICE = 1:too:short\r\n"
                + "/* ADD_IPDEVICE = 9:a:b:c:d:e:f:g:h:i:j:k:l:m:n:o:p:Hidden\r\n"
                + "ADD_USER = admin : x */\r\n"
                + "ADD_IPDEVICE = 8:a:b:c:d:e:f:g:h:i:j:k:l:m:n:o:p:Yard\r\n"
                + "ADD_USER = operator : x\r\n"
                + "ADD_USER = admin : x\r\n";
        File file = folder.newFile("vms.txt");
        // The file is written as UTF-16 with CRLF line ends, and read parses it in that form.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_16));
        VMSSettings settings = VMSSettings.getInstance();
        settings.read(file, "admin");
        assertEquals(2, settings._devices.size());
        assertEquals("Gate", settings._devices.get(0).title);
        assertEquals(5, settings._devices.get(0).exChId);
        // exChId takes the first field (5 for Gate), while Yard, the second device kept, gets
        // setupChId 1 though its line starts with 8.
        assertEquals(1, settings._devices.get(1).setupChId);
        assertEquals("Yard", settings._devices.get(1).title);
        // admin is the second ADD_USER outside the comment, after operator, so its index is 1; an
        // unknown name gives -1.
        assertEquals(1, settings.setupUserId);
        settings.read(file, "nobody");
        assertEquals(-1, settings.setupUserId);

        settings.addressNominal = "10.0.0.5";
        // resetTimestamp starts the window in which isAddressAvailable accepts addressNominal; any
        // other address is refused even inside it.
        settings.resetTimestamp();
        assertTrue(settings.isAddressAvailable("10.0.0.5"));
        assertFalse(settings.isAddressAvailable("10.0.0.6"));
        Field stamp = VMSSettings.class.getDeclaredField("timeStamp");
        stamp.setAccessible(true);
        stamp.set(settings, new Timestamp(System.currentTimeMillis() - 10001)); // the 10 s window has passed
        assertFalse(settings.isAddressAvailable("10.0.0.5"));
    }

    @Test
    public void smallFileIsReceivedAndABadChecksumRefused() throws Exception {
        CFSocket socket = new CFSocket("127.0.0.1", server.getPort());
        // The setup file is requested with a command header and then RemoteCommInit;
        // receiveSmallFile then reads the reply into the file.
        socket.write(new RemoteCommCommand((byte) 0, (byte) 0));
        socket.write(new RemoteCommInit(RemoteCommInit.kRequestSetupFile));
        File received = folder.newFile("received.txt");
        assertTrue(socket.receiveSmallFile(received, 0, false));
        socket.close();
        assertArrayEquals(AppTestSupport.SETUP_TEXT.getBytes(StandardCharsets.UTF_16), Files.readAllBytes(received.toPath()));

        try (ServerSocket bad = new ServerSocket(0)) {
            // A little-endian length of 3, the data "abc" and four check bytes that don't match,
            // so the transfer fails and the file is deleted.
            CompletableFuture<byte[]> sender = peer(bad, new byte[] {3, 0, 0, 0, 'a', 'b', 'c', 1, 2, 3, 4});
            CFSocket client = new CFSocket("127.0.0.1", bad.getLocalPort());
            File refused = folder.newFile("refused.txt");
            assertFalse(client.receiveSmallFile(refused, 0, false));
            assertFalse(refused.exists());
            client.close();
            sender.get();
        }

        // "abcde" arriving as "abc", "de" with half the check bytes, then the other half: the lanes
        // follow each byte's place in the file (255 + a + e, 255 + b, 255 + c, 255 + d, complemented)
        try (ServerSocket split = new ServerSocket(0)) {
            // Each lane starts at 255 and adds the bytes whose index mod 4 is its own: 255 + 97 +
            // 101 = 453, which mod 256 is 197; 255 + 98 = 353 gives 97, 255 + 99 gives 98 and 255
            // + 100 gives 99, each sent complemented.
            CompletableFuture<byte[]> sender = peer(split, new byte[] {5, 0, 0, 0, 'a', 'b', 'c'},
                    new byte[] {'d', 'e', (byte) ~197, (byte) ~97}, new byte[] {(byte) ~98, (byte) ~99});
            CFSocket client = new CFSocket("127.0.0.1", split.getLocalPort());
            File whole = folder.newFile("whole.txt");
            assertTrue(client.receiveSmallFile(whole, 0, false));
            assertEquals("abcde", new String(Files.readAllBytes(whole.toPath()), StandardCharsets.US_ASCII));
            client.close();
            sender.get();
        }
    }

    static class Delegate implements CamSocketDelegate {
        /**
         * volatile, so counts written by whichever thread calls the callbacks are seen by the test
         * thread.
         */
        volatile int connected;
        volatile int disconnected;

        @Override
        public void camSocketConnected() {
            connected++;
        }

        @Override
        public void camSocketDisconnected() {
            disconnected++;
        }
    }

    @Test
    public void camSocketSendsKeyFrameWithResolutionAndSpsPpsFirst() throws Exception {
        Delegate delegate = new Delegate();
        CamSocket socket = new CamSocket(delegate, false);
        socket.setVideoSize(1000, 500); // no MT_VIDEO_RESOLUTION code
        // The last argument is the user index; a successful connect calls camSocketConnected once.
        assertTrue(socket.connect("127.0.0.1", server.getPort(), "VMSMobile", 1));
        assertEquals(1, delegate.connected);

        CamSocket second = new CamSocket(new Delegate(), false);
        // The channel is still held by the first socket, so the second is refused with the
        // server's message.
        assertFalse(second.connect("127.0.0.1", server.getPort(), "VMSMobile", 0));
        assertEquals("Channel is already occupied.", second.mErrorMessage);
        assertFalse(second.connect("127.0.0.1", server.getPort(), "Garage", 0));
        assertEquals("Unknown CamID", second.mErrorMessage);
        try (ServerSocket silent = new ServerSocket(0)) { // closes without a reply
            CompletableFuture<byte[]> peer = peer(silent);
            // A peer that closes without a reply makes connect return false.
            assertFalse(second.connect("127.0.0.1", silent.getLocalPort(), "VMSMobile", 0));
            second.disconnect();
            peer.get();
        }

        byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xCE};
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
        socket.setSpsPps(ByteBuffer.wrap(spsPps));
        socket.setOrientation(2);
        // The key frame is logged as type 1 with the SPS/PPS in front, 12 + 10 = 22 bytes; with no
        // resolution code, mediaInfo is 0 and the size 1000x500 appears as its own field.
        socket.sendVideo(ByteBuffer.wrap(frame), true);
        AppTestSupport.waitFor(() -> server.lines.contains(
                "frame type=1 size=22 orientation=2 codec=2 mediaInfo=0 resolution=1000x500"));
        socket.sendAudio(ByteBuffer.wrap(new byte[] {9, 9})); // audio not included: not sent
        // disconnect closes the channel and calls camSocketDisconnected once.
        socket.disconnect();
        AppTestSupport.waitFor(() -> server.lines.contains("channel VMSMobile closed"));
        assertEquals(1, delegate.disconnected);
        assertFalse(server.lines.stream().anyMatch(l -> l.startsWith("frame type=3")));

        byte[] expected = new byte[spsPps.length + frame.length];
        System.arraycopy(spsPps, 0, expected, 0, spsPps.length);
        System.arraycopy(frame, 0, expected, spsPps.length, frame.length);
        // The channel's .h264 file holds the SPS/PPS bytes followed by the frame, with start codes
        // kept.
        assertArrayEquals(expected, Files.readAllBytes(new File(folder.getRoot(), "out/VMSMobile.h264").toPath()));
    }
}
