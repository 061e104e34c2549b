package com.dorvoto.topapp.wta.camera;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Image filters that prepare a shot for text recognition. The class name clashes with
 * android.graphics.Bitmap, so that type is always written in full here.
 */
public class Bitmap {

    private Bitmap() {
    }

    /**
     * A grey copy of src; src itself is left unchanged.
     */
    public static android.graphics.Bitmap toGrayscale(android.graphics.Bitmap src) {
        android.graphics.Bitmap gray = android.graphics.Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(src, 0, 0, paint);
        return gray;
    }

    /**
     * A copy of src with contrast raised by value (0 keeps it, 100 is strong). Alpha is kept.
     */
    public static android.graphics.Bitmap createContrast(android.graphics.Bitmap src, double value) {
        int width = src.getWidth();
        int height = src.getHeight();
        double contrast = Math.pow((100 + value) / 100, 2);
        // Reading all pixels at once is much faster than getPixel per pixel.
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int a = pixel >>> 24;
            int r = stretch((pixel >> 16) & 0xff, contrast);
            int g = stretch((pixel >> 8) & 0xff, contrast);
            int b = stretch(pixel & 0xff, contrast);
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(
                width, height, android.graphics.Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // Moves one channel away from mid-grey by the contrast factor, clamped to 0..255.
    private static int stretch(int channel, double contrast) {
        int c = (int) (((channel / 255.0 - 0.5) * contrast + 0.5) * 255.0);
        return Math.max(0, Math.min(255, c));
    }
}
