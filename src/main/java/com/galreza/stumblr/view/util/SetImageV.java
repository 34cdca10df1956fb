/*
 * Puts a bitmap, wrapped in an AstrientBitmapDrawable, on an ImageView when run and makes the view
 * visible, so one that was hidden or gone shows its image; then it asks for a refresh via the
 * adapter or, failing that, the activity.
 */
package com.galreza.stumblr.view.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.mobile.BasicActivity;

public class SetImageV implements Runnable {
    Bitmap bitmap;
    BasicActivity activity;
    ImageView imageView;
    ArrayAdapter adapter;

    public SetImageV(BasicActivity activity, ArrayAdapter adapter,
            ImageView view, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.imageView = view;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
        imageView.setVisibility(View.VISIBLE);
        // The adapter wins over the activity; with both null nothing is notified.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            if(activity != null) {
                activity.dataChanged(this);
            }
        }
    }
}
