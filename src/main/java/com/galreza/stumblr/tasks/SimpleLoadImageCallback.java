package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Shows a loaded image on the handler's thread, if the view still waits for that image.
 */
public class SimpleLoadImageCallback implements Callback<LoadImageJob> {

    private Handler handler;

    public SimpleLoadImageCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void started(LoadImageJob job) {
    }

    @Override
    public void finished(LoadImageJob job) {
        if (job.tagsMatch()) {
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
        }
    }

    @Override
    public void failed(LoadImageJob job) {
    }
}
