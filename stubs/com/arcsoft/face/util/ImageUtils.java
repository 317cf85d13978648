// Stand-in for the ArcSoft SDK's image helpers.
package com.arcsoft.face.util;

import android.graphics.Bitmap;

public class ImageUtils {
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() & ~3, bitmap.getHeight() & ~1);
    }

    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }
}
