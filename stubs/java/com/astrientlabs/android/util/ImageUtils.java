/*
 * Stand-in for the com.astrientlabs.android.util library: bitmap helpers.
 */
package com.astrientlabs.android.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A new ARGB_8888 copy of bitmap with each colour channel cut to its top {@code bits} bits
     * (1 to 8; 8 keeps the colours, lower values posterize). Alpha is kept. Null gives null.
     */
    public static Bitmap decreaseColorDepth(Bitmap bitmap, int bits) {
        if (bitmap == null) {
            return null;
        }
        bits = Math.max(1, Math.min(8, bits));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int mask = (0xff << (8 - bits)) & 0xff;
        int rgbMask = 0xff000000 | (mask << 16) | (mask << 8) | mask;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= rgbMask;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
