/*
 * Loads one page of a blog's photo posts for ViewBlog in the background, using the same
 * "photos.<blog>.<page>" cache key as the blog mode of PhotoFetcher so both share cached pages. On
 * a cache miss it turns every photo of each post into a MobilePhoto linked to its post, records an
 * analytics event and caches the list, even when it is empty. The activity is marked busy in
 * onPreExecute and cleared in onPostExecute, which then passes the list to addResults or shows an
 * error chosen by the exception type.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.ViewBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PhotosTask extends AsyncTask<Void, Void, Exception> {

    private ViewBlog activity;
    private MobileBlog blog;
    private List<MobilePhoto> photos;
    private int pageSize;
    private int pageNumber;

    public PhotosTask(ViewBlog activity, MobileBlog blog, int pageNumber, int pageSize) {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            String key = "photos." + blog.getName() + "." + pageNumber;
            photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
            if (photos == null) {
                photos = new LinkedList<>();
                // The page number and size go straight to getImagePosts, and posts with no photos
                // add nothing.
                for (Post post : blog.getImagePosts(pageNumber, pageSize)) {
                    if (post.getPhotos() != null) {
                        for (Photo photo : post.getPhotos()) {
                            MobilePhoto mobilePhoto = new MobilePhoto(photo);
                            mobilePhoto.setPost(post);
                            photos.add(mobilePhoto);
                        }
                    }
                }
                AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Blog", photos.size());
                CacheHelper.NETWORK.put(key, photos);
            }
            // A null result means success; any exception is returned instead so onPostExecute can
            // report it on the UI thread.
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public int getPageNumber() { return pageNumber; }
    public void setPageNumber(int pn) {
        pageNumber = pn;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception e) {
        // Cleared before the branch so the busy state ends on failure as well as success.
        activity.setBackgroundActivity(false);
        if (e == null) {
            activity.addResults(this, photos);
        } else {
            Log.e(getClass().getName(), e.getMessage(), e);
            // IOException and its subclasses get the network message; every other exception gets
            // the generic one.
            if (e instanceof IOException) {
                activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }
}
