package com.velrotec.androidvms.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CFSocket implements Closeable {
    public InputStream iStream;
    public OutputStream oStream;
    public Socket socket;

    public CFSocket(String host, int port) throws IOException {
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(host, port), 1000);
        this.oStream = this.socket.getOutputStream();
        this.iStream = this.socket.getInputStream();
    }

    public void close() throws IOException {
        this.socket.close();
    }

    public boolean isConnected() {
        return this.socket.isConnected();
    }

    public void write(int size, String text) throws IOException {
        byte[] field = new byte[size];
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
        this.oStream.write(field, 0, field.length);
    }

    public void write(byte[] bytes, int length) throws IOException {
        Log.d("EncodeDecode", "write: " + length);
        this.oStream.write(bytes, 0, length);
    }

    public void write(CFStruct struct) throws IOException {
        this.oStream.write(struct.getBytes(), 0, struct.getLength());
    }

    public void write(CFData data) throws IOException {
        this.oStream.write(data.getBytes(), 0, data.getDataLength());
    }

    public boolean read(CFStruct struct) throws IOException {
        return read(struct.getBytes(), struct.getLength());
    }

    public boolean read(byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = this.iStream.read(buffer, total, length - total);
            if (read == -1) {
                return false;
            }
            total += read;
        }
        return true;
    }

    public boolean read(CFData data, int length) throws IOException {
        data.adjust(length, true);
        byte[] bytes = data.getBytes();
        int total = 0;
        while (total < length) {
            int read = this.iStream.read(bytes, total, length - total);
            if (read == -1) {
                data.setDataLength(0);
                return false;
            }
            total += read;
        }
        data.setDataLength(length);
        return true;
    }

    public boolean receiveSmallFile(File file, int offset, boolean z) throws IOException {
        boolean valid;
        long chunk;
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            CFUInt32 fileSize = new CFUInt32();
            read(fileSize);
            long remaining = fileSize.get();
            byte[] buffer = new byte[1024];
            short[] sums = {255, 255, 255, 255};
            long received = 0;
            do {
                if (remaining >= 1024) {
                    chunk = 1024;
                } else {
                    chunk = remaining;
                }
                int read = this.iStream.read(buffer, 0, (int) chunk);
                Log.d("ReceiveSmallFile", "Received : " + read);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, offset, read - offset);
                remaining -= read;
                for (int i = 0; i < read; i += 4) {
                    for (int j = 0; j < 4; j++) {
                        int index = i + j;
                        if (index < read) {
                            int b = buffer[index];
                            int value = b < 0 ? b + 256 : b;
                            int lane = (int) ((received + index) & 3);
                            sums[lane] = (short) ((sums[lane] + value) & 255);
                        }
                    }
                }
                received += read;
            } while (remaining > 0);
            byte[] check = new byte[4];
            valid = read(check, check.length);
            for (int i = 0; i < 4; i++) {
                int value = check[i];
                if (value < 0) {
                    value += 256;
                }
                if (value != (~sums[i] & 255)) {
                    valid = false;
                }
            }
        } finally {
            fileOutputStream.close();
        }
        if (!valid) {
            file.delete();
        }
        return valid;
    }

    public String readStringA() throws IOException {
        CFUInt32 size = new CFUInt32();
        if (!read(size)) {
            return "";
        }
        long remaining = size.get();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (remaining > 0) {
            int read = this.iStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                return "";
            }
            byteArrayOutputStream.write(buffer, 0, read);
            remaining -= read;
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    public String readStringW() throws IOException {
        return readStringA().replace("\u0000", "");
    }

    public void writeStringA(String text) throws IOException {
        CFUInt32 size = new CFUInt32();
        byte[] bytes = text.getBytes();
        size.set(bytes.length);
        write(size);
        this.oStream.write(bytes, 0, bytes.length);
    }
}
