// Stand-in for the vendor face SDK (com.vdt.face_recognition.sdk), which no registry serves.
// The RGB picture that createContextFromFrame was given, with the pixel measures the blocks use.
package com.vdt.face_recognition.sdk;

final class Frame {
    /** A pixel is part of the foreground when a channel differs from the background by more. */
    private static final int FOREGROUND_STEP = 32;

    final int width;
    final int height;
    private final byte[] rgb;

    Frame(byte[] rgb, int width, int height) {
        if (width <= 0 || height <= 0 || rgb == null || rgb.length < width * height * 3) {
            throw new SDKException("frame of " + width + "x" + height + " needs " + width * height * 3 + " RGB bytes");
        }
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    int channel(int x, int y, int c) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return rgb[(y * width + x) * 3 + c] & 0xFF;
    }

    int grey(int x, int y) {
        return (channel(x, y, 0) + channel(x, y, 1) + channel(x, y, 2)) / 3;
    }

    /** The mean colour of the picture's outer rows and columns, taken as its background. */
    int[] background() {
        long[] sum = new long[3];
        long n = 0;
        for (int x = 0; x < width; x++) {
            for (int c = 0; c < 3; c++) sum[c] += channel(x, 0, c) + channel(x, height - 1, c);
            n += 2;
        }
        for (int y = 0; y < height; y++) {
            for (int c = 0; c < 3; c++) sum[c] += channel(0, y, c) + channel(width - 1, y, c);
            n += 2;
        }
        return new int[] {(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
    }

    boolean foreground(int x, int y, int[] background) {
        for (int c = 0; c < 3; c++) {
            if (Math.abs(channel(x, y, c) - background[c]) > FOREGROUND_STEP) return true;
        }
        return false;
    }
}
