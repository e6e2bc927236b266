package com.velrotec.androidvms.lib;

import android.media.Image;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class ImageUtils {
    static {
        // OpenCV's native library, loaded once before the first Mat
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Copies a YUV_420_888 image into a single-channel I420 Mat of height * 3 / 2 rows: the Y plane,
     * then U, then V, each tightly packed. The planes' row and pixel strides are followed, so both
     * planar and semi-planar camera buffers give the same Mat.
     */
    public static Mat imageToMat(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    i420[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        Mat mat = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        mat.put(0, 0, i420);
        return mat;
    }
}
