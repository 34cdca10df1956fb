/*
 * Loads the full preview bitmap of one photo into an ImageView for ViewPhoto, trying the PREVIEWS
 * memory cache first, then a file on disk, then a download that is saved to that file. While it
 * loads, the photo's thumbnail is shown and the activity is marked busy. When a bitmap is
 * obtained, the post's notes may also be fetched in the background, and onPostExecute turns at
 * most twelve randomly chosen note blogs into MobileBlog results for the activity.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Note;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.mobile.ViewPhoto;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PreviewImageTask extends AsyncTask<Void, Void, Bitmap> {

    private ImageView imageView;
    private MobilePhoto mobilePhoto;
    private ViewPhoto activity;
    /**
     * Public, and overwritten whenever a download is needed.
     */
    public File cacheFile;

    public PreviewImageTask(ViewPhoto activity, ImageView imageView, MobilePhoto mobilePhoto, File cacheFile) {
        this.imageView = imageView;
        this.mobilePhoto = mobilePhoto;
        this.activity = activity;
        this.cacheFile = cacheFile;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        // The preview URL is both the memory cache key and the download address.
        String key = mobilePhoto.getPreviewUrl();
        bitmap = (Bitmap) CacheHelper.PREVIEWS.get(key);
        if (bitmap == null) {
            try {
                if (cacheFile.exists()) {
                    // decodeFile returns null for a file it cannot decode, which falls through to
                    // a fresh download that replaces the file.
                    bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                }
                if (bitmap == null) {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(key);
                    HttpResponse response = httpclient.execute(get);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(cacheFile);
                        response.getEntity().writeTo(fos);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    // The bitmap is decoded from the saved file rather than the response stream,
                    // so the disk copy is in place for later tasks.
                    bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                }
            } catch (OutOfMemoryError e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            } catch (Throwable e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }
        // Notes are only fetched once there is a bitmap to show.
        if (bitmap != null) {
            try {
                Post post = mobilePhoto.getPost();
                if (post != null) {
                    // A request is made only when notes are not yet loaded and some exist; a note
                    // count of 0 skips it.
                    if (post.getNotes() == null && post.getNote_count() > 0) {
                        // The setting defaults to true, so notes are fetched unless the user
                        // turned it off.
                        boolean showRebloggers = Session.getSettings(activity).getBoolean("preview.showrebloggers", true);
                        if (showRebloggers) {
                            Post fullPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
                            // The notes are stored on the photo's Post object, so a later task
                            // given the same object finds them set and skips the request.
                            post.setNotes(fullPost.getNotes());
                        }
                    }
                }
            } catch (Throwable e) {
                // A failed notes request is only logged; the bitmap is still returned and shown.
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPreExecute() {
        try {
            // Shows the thumbnail held by the photo, or else one from the THUMBNAILS cache, as a
            // placeholder; if neither exists the view is left as it was.
            if (mobilePhoto.getThumbnail() != null) {
                AstrientBitmapDrawable d = new AstrientBitmapDrawable(mobilePhoto.getThumbnail());
                imageView.setImageDrawable(d);
            } else {
                Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(mobilePhoto.getThumbnailUrl());
                if (b != null) {
                    AstrientBitmapDrawable d = new AstrientBitmapDrawable(b);
                    imageView.setImageDrawable(d);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        activity.setBackgroundActivity(false);
        if (bitmap != null) {
            imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
            // The click listener is attached only once the full image is shown.
            imageView.setOnClickListener(activity);
            Post post = mobilePhoto.getPost();
            if (post != null && post.getNotes() != null) {
                try {
                    List<MobileBlog> blogs = new LinkedList<>();
                    for (Note note : post.getNotes()) {
                        Blog b = new Blog();
                        b.setName(note.getBlog_name());
                        // One blog is made per note, so a blog that left several notes appears
                        // once for each.
                        blogs.add(new MobileBlog(b));
                    }
                    Collections.shuffle(blogs);
                    // Shuffled first and then cut, so for 40 notes a random 12 are kept; 12 or
                    // fewer are all kept in random order.
                    if (blogs.size() > 12) {
                        blogs = blogs.subList(0, 12);
                    }
                    // Runs only when the post has notes, whether they came with the post or were
                    // fetched above.
                    activity.addResults(this, blogs);
                } catch (Throwable e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
            }
        }
    }
}
