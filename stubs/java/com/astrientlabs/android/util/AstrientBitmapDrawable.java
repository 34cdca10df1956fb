/*
 * Stand-in for the com.astrientlabs.android.util library: the BitmapDrawable the app puts into
 * its image views.
 */
package com.astrientlabs.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable over a bitmap that may be null (then it draws nothing).
 */
public class AstrientBitmapDrawable extends BitmapDrawable {

    public AstrientBitmapDrawable(Bitmap bitmap) {
        super((Resources) null, bitmap);
    }
}
