/*
 * Puts a bitmap, wrapped in an AstrientBitmapDrawable, on an ImageView when run, then asks for a
 * refresh through the adapter or, failing that, the activity.
 */
package com.galreza.stumblr.view.util;

import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.mobile.BasicActivity;

public class SetImage implements Runnable {
    Bitmap bitmap;
    BasicActivity activity;
    ImageView imageView;
    ArrayAdapter adapter;

    public SetImage(BasicActivity activity, ArrayAdapter adapter,
            ImageView view, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.imageView = view;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
        // The activity is told only when adapter is null; with both null, no one is notified.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            if(activity != null) {
                activity.dataChanged(this);
            }
        }
    }
}
