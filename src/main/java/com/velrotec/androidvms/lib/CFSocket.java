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

    public CFSocket(String str, int i) throws IOException {
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(str, i), 1000);
        this.oStream = this.socket.getOutputStream();
        this.iStream = this.socket.getInputStream();
    }

    public void close() throws IOException {
        this.socket.close();
    }

    public boolean isConnected() {
        return this.socket.isConnected();
    }

    public void write(int i, String str) throws IOException {
        byte[] bArr = new byte[i];
        byte[] bytes = str.getBytes();
        System.arraycopy(bytes, 0, bArr, 0, Math.min(bytes.length, i));
        this.oStream.write(bArr, 0, bArr.length);
    }

    public void write(byte[] bArr, int i) throws IOException {
        Log.d("EncodeDecode", "write: " + i);
        this.oStream.write(bArr, 0, i);
    }

    public void write(CFStruct cFStruct) throws IOException {
        this.oStream.write(cFStruct.getBytes(), 0, cFStruct.getLength());
    }

    public void write(CFData cFData) throws IOException {
        this.oStream.write(cFData.getBytes(), 0, cFData.getDataLength());
    }

    public boolean read(CFStruct cFStruct) throws IOException {
        return read(cFStruct.getBytes(), cFStruct.getLength());
    }

    public boolean read(byte[] bArr, int i) throws IOException {
        int i2 = 0;
        while (i2 < i) {
            int read = this.iStream.read(bArr, i2, i - i2);
            if (read == -1) {
                return false;
            }
            i2 += read;
        }
        return true;
    }

    public boolean read(CFData cFData, int i) throws IOException {
        cFData.adjust(i, true);
        byte[] bytes = cFData.getBytes();
        int i2 = 0;
        while (i2 < i) {
            int read = this.iStream.read(bytes, i2, i - i2);
            if (read == -1) {
                cFData.setDataLength(0);
                return false;
            }
            i2 += read;
        }
        cFData.setDataLength(i);
        return true;
    }

    public boolean receiveSmallFile(File file, int i, boolean z) throws IOException {
        boolean z2;
        long j;
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            CFUInt32 cFUInt32 = new CFUInt32();
            read(cFUInt32);
            long j2 = cFUInt32.get();
            byte[] bArr = new byte[1024];
            short[] sArr = {255, 255, 255, 255};
            long j3 = 0;
            do {
                if (j2 >= 1024) {
                    j = 1024;
                } else {
                    j = j2;
                }
                int read = this.iStream.read(bArr, 0, (int) j);
                Log.d("ReceiveSmallFile", "Received : " + read);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(bArr, i, read - i);
                j2 -= (long) read;
                for (int i2 = 0; i2 < read; i2 += 4) {
                    for (int i3 = 0; i3 < 4; i3++) {
                        int i4 = i2 + i3;
                        if (i4 < read) {
                            int i5 = bArr[i4];
                            int i6 = i5 < 0 ? i5 + 256 : i5;
                            int lane = (int) ((j3 + i4) & 3);
                            sArr[lane] = (short) ((sArr[lane] + ((short) i6)) & 255);
                        }
                    }
                }
                j3 += (long) read;
            } while (j2 > 0);
            byte[] bArr2 = new byte[4];
            z2 = read(bArr2, bArr2.length);
            for (int i7 = 0; i7 < 4; i7++) {
                int i8 = bArr2[i7];
                if (i8 < 0) {
                    i8 += 256;
                }
                if (((short) i8) != ((short) (~sArr[i7] & 255))) {
                    z2 = false;
                }
            }
        } finally {
            fileOutputStream.close();
        }
        if (!z2) {
            file.delete();
        }
        return z2;
    }

    public String readStringA() throws IOException {
        CFUInt32 cFUInt32 = new CFUInt32();
        if (!read(cFUInt32)) {
            return "";
        }
        long j = cFUInt32.get();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bArr = new byte[1024];
        while (j > 0) {
            int read = this.iStream.read(bArr, 0, (int) Math.min((long) bArr.length, j));
            if (read == -1) {
                return "";
            }
            byteArrayOutputStream.write(bArr, 0, read);
            j -= (long) read;
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    public String readStringW() throws IOException {
        return readStringA().replace("\u0000", "");
    }

    public void writeStringA(String str) throws IOException {
        CFUInt32 cFUInt32 = new CFUInt32();
        byte[] bytes = str.getBytes();
        cFUInt32.set((long) bytes.length);
        write(cFUInt32);
        this.oStream.write(bytes, 0, bytes.length);
    }
}
