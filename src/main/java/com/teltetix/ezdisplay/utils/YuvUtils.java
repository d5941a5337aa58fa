package com.teltetix.ezdisplay.utils;

import org.jcodec.common.model.Size;

public abstract  class YuvUtils {

    /**
     * Flips an NV21 frame horizontally in place. The buffer must hold w*h*1.5 bytes, and w should
     * be even.
     */
    public static void mirrorNV21(byte[] yuvNV21, Size size) {

        int w = size.getWidth();
        int h = size.getHeight();
        // Y rows are 0..h-1, followed by h/2 interleaved VU rows of w bytes each. For example,
        // h=480 gives 720 rows in total.
        int h21 = (int) (h * 1.5);

        // iterate h
        for (int i = 0; i < h21; i++) {

            int position = 0; // position in array
            int tempMirrorPosition = 0; // tmp

            // iterate w
            for (int j = 0; j < (w / 2); j++) {

                // get position of current i, j
                position = w * i + j;

                // Y plane: bytes are swapped one by one with their mirror position. position never
                // equals tempMirrorPosition because j < w/2, which the XOR swap needs to avoid
                // zeroing a byte.
                if (i < h) {

                    // mirror Y row
                    tempMirrorPosition = (w * (i + 1) - 1) - j;

                    // xoring swap in tempMirrorPosition
                    yuvNV21[position] = (byte) (yuvNV21[position] ^ yuvNV21[tempMirrorPosition]);
                    yuvNV21[tempMirrorPosition] = (byte) (yuvNV21[position] ^ yuvNV21[tempMirrorPosition]);
                    yuvNV21[position] = (byte) (yuvNV21[position] ^ yuvNV21[tempMirrorPosition]);

                } else {

                    // mirror the interleaved chroma row pair by pair, keeping each pair's byte order
                    tempMirrorPosition = (w * (i + 1) - 1) - j;

                    // swap first byte of the pair
                    byte tmp = yuvNV21[position];
                    // Chroma: the 2-byte VU pair at j,j+1 swaps with the pair ending at the mirror
                    // index, so V still comes before U.
                    yuvNV21[position] = yuvNV21[tempMirrorPosition - 1];
                    yuvNV21[tempMirrorPosition - 1] = tmp;

                    // swap second byte of the pair
                    tmp = yuvNV21[position + 1];
                    yuvNV21[position + 1] = yuvNV21[tempMirrorPosition];
                    yuvNV21[tempMirrorPosition] = tmp;

                    // continue from next pair
                    j++;
                }

            }
        }
    }


    public static native void scaleNV21toNV12(byte[] src, byte[] dst, int srcWidth, int sourceHeight, int dstWidth, int dstHeight);

    public static native void scaleNV21ToI420(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    public static native void allocateMemo(int x, int y, int BytePerPix);

    public static native void releaseMemo();

    public static native void rotateNV21(byte[] src, byte[] dst, int width, int height, int degree);

    public static native void rgbToYuvBylibyuv(Object bitmapRGB, byte[] nv12);

    public static native void rgbToNV12Bylibyuv(Object bitmapRGB, byte[] nv12);

}
