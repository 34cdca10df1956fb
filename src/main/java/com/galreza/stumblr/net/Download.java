/*
 * Fetches a photo's original-size URL with one HTTP GET and streams the body into
 * Session.externalDir under the photo's safe name. It returns that file, or null on a non-200
 * status or any exception.
 */
package com.galreza.stumblr.net;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves one photo at its original size into Session.externalDir under the photo's safe name.
 */
public class Download {

    private Context context;
    private String blogTitle;
    private MobilePhoto photo;

    public Download(Context context, String blogTitle, MobilePhoto photo) {
        this.context = context;
        this.blogTitle = blogTitle;
        this.photo = photo;
    }

    /** The saved file, or null when the download failed. */
    public File doInBackground() {
        File file = new File(Session.externalDir, photo.getSafeName());
        try {
            // mkdirs makes the folder on first use, and its result is not checked. An unwritable
            // folder surfaces as the stream's exception and ends in the catch.
            Session.externalDir.mkdirs();
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(photo.getOriginalUrl()));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                response.getEntity().writeTo(fos);
            } finally {
                fos.close();
            }
            return file;
        } catch (Exception e) {
            // blogTitle is used only to label this log entry.
            Log.e(getClass().getName(), "download " + blogTitle, e);
            // Removes a partly written file so a truncated image is not left under the photo's
            // name.
            file.delete();
            return null;
        }
    }
}
