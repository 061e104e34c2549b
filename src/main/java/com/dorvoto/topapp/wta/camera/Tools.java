package com.dorvoto.topapp.wta.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * Helpers for turning a camera shot into the part the user framed in the focus box.
 */
public class Tools {

    private Tools() {
    }

    /**
     * Decodes the JPEG and crops it to the box, which is given in screen coordinates (the focus
     * view fills the screen). Each axis is scaled separately from screen size to picture size.
     * The camera is not used. Returns null if the JPEG cannot be decoded.
     */
    public static android.graphics.Bitmap getFocusedBitmap(Context context, Camera camera,
                                                           byte[] jpeg, Rect box) {
        android.graphics.Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) return null;
        int pictureWidth = picture.getWidth();
        int pictureHeight = picture.getHeight();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Guard against a zero-sized display so the scale stays finite.
        float scaleX = (float) pictureWidth / Math.max(1, metrics.widthPixels);
        float scaleY = (float) pictureHeight / Math.max(1, metrics.heightPixels);

        int left = clamp(Math.round(box.left * scaleX), 0, pictureWidth - 1);
        int top = clamp(Math.round(box.top * scaleY), 0, pictureHeight - 1);
        int right = clamp(Math.round(box.right * scaleX), left + 1, pictureWidth);
        int bottom = clamp(Math.round(box.bottom * scaleY), top + 1, pictureHeight);

        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(
                picture, left, top, right - left, bottom - top);
        // The full picture is large, so it is freed as soon as the crop no longer shares it.
        if (cropped != picture) picture.recycle();
        return cropped;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
