package com.galreza.stumblr.net;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;

import java.io.File;
import java.net.URI;

/**
 * Posts the photo file of the intent's data uri to the signed-in user's blog, with the "caption"
 * extra, queued when "queue" is set.
 */
public class UploadService extends IntentService {

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            File file = new File(URI.create(intent.getData().toString()));
            MetaResponse response = JTumblr.instance.postPhoto(Session.getUser(this), file,
                    intent.getStringExtra("caption"), intent.getBooleanExtra("queue", false));
            Log.d("upload", response.getMeta().getMsg());
        } catch (Exception e) {
            Log.e(getClass().getName(), "upload", e);
        }
    }
}
