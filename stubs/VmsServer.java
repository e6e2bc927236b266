// Stand-in VMS server for trying and testing the app: no real VMS server can be had here. It speaks the
// client's side of the protocol as the app writes and reads it (status probe, login, channel join and
// stream, still image, RemoteConnectionManager's requests, the setup file), all fields little-endian.
// Start: java stubs/VmsServer.java --port 3300 --user admin:1234 --channel VMSMobile --version 1 \
//            --setup setup.txt --out vms-out
// --user and --channel may be given more than once; a user's index is its place among the --user options.
// Each answer is printed before it is sent.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VmsServer {
    private final ServerSocket serverSocket;
    private final List<String[]> users;
    private final List<String> channels;
    private final long version;
    private final File setupFile;
    private final File outDir;
    private final Set<String> busyChannels = new HashSet<>();
    private int imageCount = 0;
    /** Every line the server printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public VmsServer(int port, List<String[]> users, List<String> channels, long version, File setupFile, File outDir)
            throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.users = users;
        this.channels = channels;
        this.version = version;
        this.setupFile = setupFile;
        this.outDir = outDir;
        outDir.mkdirs();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public VmsServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on " + serverSocket.getInetAddress().getHostAddress() + ":" + getPort());
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void log(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] command = read(in, 4);
            int type = command[0] & 0xff;
            if (type == 15) {
                read(in, 8); // RemoteCommServerInfoServerState
                log("status: on");
                out.write(new byte[] {1, 0, 0, 0});
            } else if (type == 0xF0) {
                join(in, out, command[1] & 0xff);
            } else if (type == 0) {
                byte[] next = read(in, 4);
                if (isInitRequest(next)) {
                    initSession(in, out, next);
                } else {
                    image(in, (int) uint32(next, 0));
                }
            } else {
                log("unknown command " + type);
            }
        } catch (EOFException e) {
            // the client closed
        } catch (IOException e) {
            log("connection error: " + e);
        }
    }

    private static boolean isInitRequest(byte[] b) {
        int code = b[0] & 0xff;
        return b[1] == 0 && b[2] == 0 && b[3] == 0
                && (code == 16 || code == 17 || code == 18 || code == 19 || code == 20 || code == 22
                || code == 23 || code == 48 || code == 49);
    }

    private int userIndex(String id, String pw) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i)[0].equals(id) && users.get(i)[1].equals(pw)) {
                return i;
            }
        }
        return -1;
    }

    private void initSession(DataInputStream in, OutputStream out, byte[] request) throws IOException {
        String lastId = "";
        int lastIndex = -1;
        while (true) {
            int code = request[0] & 0xff;
            if (code == 20 || code == 16) {
                String id = fixedString(read(in, 128));
                int index = userIndex(id, fixedString(read(in, 128)));
                byte[] reply = {(byte) code, (byte) (index < 0 ? 0 : 1), 0, 0};
                if (code == 20 && index >= 0) {
                    reply[2] = (byte) index;
                    reply[3] = (byte) (index >> 8);
                }
                log("login " + code + " " + id + ": " + (index < 0 ? "refused" : "user index " + index));
                out.write(reply);
            } else if (code == 48) {
                lastId = stringA(in);
                lastIndex = userIndex(lastId, stringA(in));
                log("login 48 " + lastId + ": " + (lastIndex < 0 ? "refused" : "user index " + lastIndex));
                out.write(new byte[] {48, (byte) (lastIndex < 0 ? 1 : 0), 0, 0});
            } else if (code == 49) {
                byte[] text = ("ID=" + lastId + ":PB=" + lastIndex + ":").getBytes(StandardCharsets.UTF_16LE);
                log("account data for " + lastId);
                out.write(le32(text.length));
                out.write(text);
            } else if (code == 22) {
                log("version " + version);
                out.write(le32(version));
            } else if (code == 17) {
                sendSmallFile(out);
            } else {
                log("unanswered request " + code);
                return;
            }
            out.flush();
            request = read(in, 4);
        }
    }

    /** UInt32 length, the bytes, then per lane k (byte index % 4) the complement of 255 plus its bytes' sum. */
    private void sendSmallFile(OutputStream out) throws IOException {
        byte[] data = Files.readAllBytes(setupFile.toPath());
        int[] sums = {255, 255, 255, 255};
        for (int i = 0; i < data.length; i++) {
            sums[i % 4] = (sums[i % 4] + (data[i] & 0xff)) & 255;
        }
        log("setup file " + setupFile.getName() + " (" + data.length + " bytes)");
        out.write(le32(data.length));
        out.write(data);
        out.write(new byte[] {(byte) ~sums[0], (byte) ~sums[1], (byte) ~sums[2], (byte) ~sums[3]});
    }

    private void join(DataInputStream in, OutputStream out, int userIndex) throws IOException {
        String alias = fixedString(read(in, 128));
        int result;
        synchronized (busyChannels) {
            result = !channels.contains(alias) ? 1 : busyChannels.contains(alias) ? 3 : 0;
            if (result == 0) {
                busyChannels.add(alias);
            }
        }
        log("join " + alias + " by user " + userIndex + ": " + result);
        out.write(le32(result));
        out.flush();
        if (result != 0) {
            return;
        }
        try (FileOutputStream video = new FileOutputStream(new File(outDir, alias + ".h264"), true);
             FileOutputStream audio = new FileOutputStream(new File(outDir, alias + ".aac"), true)) {
            while (true) {
                byte[] header = read(in, 24);
                int frameType = header[19] & 0xff;
                int mediaInfo = header[21] & 0xff;
                long size = uint32(header, 4);
                String resolution = "";
                if (frameType == 1 && mediaInfo == 0) {
                    byte[] res = read(in, 4);
                    resolution = " resolution=" + uint16(res, 0) + "x" + uint16(res, 2);
                }
                byte[] data = read(in, (int) size);
                (frameType == 3 ? audio : video).write(data);
                log("frame type=" + frameType + " size=" + size + " orientation=" + (header[2] & 0xff)
                        + " codec=" + (header[20] & 0xff) + " mediaInfo=" + mediaInfo + resolution);
            }
        } catch (EOFException e) {
            log("channel " + alias + " closed");
        } finally {
            synchronized (busyChannels) {
                busyChannels.remove(alias);
            }
        }
    }

    private void image(DataInputStream in, int length) throws IOException {
        byte[] jpeg = read(in, length);
        File file;
        synchronized (this) {
            file = new File(outDir, "image-" + (++imageCount) + ".jpg");
        }
        Files.write(file.toPath(), jpeg);
        log("image " + file.getName() + " (" + length + " bytes)");
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    private static String stringA(DataInputStream in) throws IOException {
        return new String(read(in, (int) uint32(read(in, 4), 0)), StandardCharsets.ISO_8859_1);
    }

    private static String fixedString(byte[] b) {
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static long uint32(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
    }

    private static int uint16(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
    }

    private static byte[] le32(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    public static void main(String[] args) throws Exception {
        int port = 3300;
        List<String[]> users = new ArrayList<>();
        List<String> channels = new ArrayList<>();
        long version = 1;
        File setup = null;
        File out = new File("vms-out");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--user": users.add(Arrays.copyOf(value.split(":", 2), 2)); break;
                case "--channel": channels.add(value); break;
                case "--version": version = Long.parseLong(value); break;
                case "--setup": setup = new File(value); break;
                case "--out": out = new File(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new VmsServer(port, users, channels, version, setup, out).start();
        Thread.currentThread().join();
    }
}
