/*
 * Loads one page of photos in the background from one of three sources chosen by mode, turning
 * every photo of every post into a MobilePhoto that keeps a reference to its post. Each page is
 * looked up first in CacheHelper.NETWORK under a key built from the source and page number, and is
 * fetched and stored there only on a miss. The Callback gets started before the background work,
 * then finished or failed afterwards, and callers read getPhotos and moreData from those
 * callbacks. Exceptions are returned from doInBackground rather than thrown, so onPostExecute can
 * log them and pick an error message.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;

public class PhotoFetcher extends AsyncTask<Void, Void, Exception> {

    private LinkedList<MobilePhoto> photos;
    private Context context;
    private Callback<PhotoFetcher> callback;
    /**
     * Selects the source: 1 is a named blog, 2 the user's likes, 3 the dashboard; any other value
     * does no work and reports success with photos still null.
     */
    private int mode;
    /**
     * Only read in blog mode, for the "blogname" entry.
     */
    private Bundle args;
    /**
     * For likes and dashboard the request offset is pageNumber * pageSize; for example, page 2
     * with size 20 starts at offset 40, and page 0 starts at 0.
     */
    private int pageSize;
    private int pageNumber;
    /**
     * Only the likes branch can set this, and a cache hit leaves it false.
     */
    private boolean moreData = false;

    public PhotoFetcher(Context context, Callback<PhotoFetcher> callback, int mode, Bundle args, int pageNumber, int pageSize) {
        this.context = context;
        this.callback = callback;
        this.mode = mode;
        this.args = args;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public boolean moreData() {
        return moreData;
    }

    /**
     * Null before the task finishes, for an unknown mode, and in likes mode when the server
     * returns no posts and nothing was cached.
     */
    public LinkedList<MobilePhoto> getPhotos() {
        return photos;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // mode 1: blog, 3: dashboard, 2: likes
            if (mode == 1) {
                String blogName = args.getString("blogname");
                // For example, blog "foo" and page 3 give "photos.foo.3", the same key format
                // PhotosTask uses, so both tasks read and fill the same cached pages.
                String key = "photos." + blogName + "." + pageNumber;
                photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
                if (photos == null) {
                    photos = new LinkedList<>();
                    Blog b = new Blog();
                    b.setName(blogName);
                    MobileBlog blog = new MobileBlog(b);
                    // Unlike the other two modes, the page number and size are passed through
                    // unchanged and no offset is computed here.
                    for (Post post : blog.getImagePosts(pageNumber, pageSize)) {
                        // Posts without photos add nothing, so a page can hold fewer photos than
                        // posts or more, since one post may carry several photos.
                        if (post.getPhotos() != null) {
                            for (Photo photo : post.getPhotos()) {
                                MobilePhoto mobilePhoto = new MobilePhoto(photo);
                                mobilePhoto.setPost(post);
                                photos.add(mobilePhoto);
                            }
                        }
                    }
                    // Tracked even when the page is empty; the dashboard branch below only tracks
                    // a non-empty page.
                    AnalyticsUtils.getInstance(context).trackEvent("Photos", "Browse", "Blog", photos.size());
                    CacheHelper.NETWORK.put(key, photos);
                }
            } else if (mode == 3) {
                String key = "dashboard." + pageNumber;
                photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
                User user = Session.getUser(context);
                if (photos == null) {
                    photos = new LinkedList<>();
                    for (Post post : JTumblr.instance.getDashboard(user, pageNumber * pageSize, pageSize)) {
                        if (post.getPhotos() != null) {
                            for (Photo photo : post.getPhotos()) {
                                MobilePhoto mobilePhoto = new MobilePhoto(photo);
                                mobilePhoto.setPost(post);
                                photos.add(mobilePhoto);
                            }
                        }
                    }
                    if (photos.size() > 0) {
                        AnalyticsUtils.getInstance(context).trackEvent("Photos", "Browse", "Dashboard", photos.size());
                    }
                    // Empty lists are cached as well, so an empty page is not fetched again while
                    // the entry lasts.
                    CacheHelper.NETWORK.put(key, photos);
                }
            } else if (mode == 2) {
                String key = "likes." + pageNumber;
                photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
                if (photos == null) {
                    // Counts liked posts that have no photos; for example, 20 likes including 3
                    // text posts give skipped = 3.
                    int skipped = 0;
                    User user = Session.getUser(context);
                    Post[] posts = JTumblr.instance.getLikes(user, pageNumber * pageSize, pageSize);
                    // When the server returns no array, nothing is cached and photos stays null.
                    if (posts != null) {
                        photos = new LinkedList<>();
                        for (Post post : posts) {
                            if (post.getPhotos() == null) {
                                skipped++;
                                continue;
                            }
                            for (Photo photo : post.getPhotos()) {
                                MobilePhoto mobilePhoto = new MobilePhoto(photo);
                                mobilePhoto.setPost(post);
                                photos.add(mobilePhoto);
                            }
                        }
                        // Any skipped post marks the page as short of photos; the flag is left for
                        // the caller to read through moreData.
                        if (skipped > 0) {
                            moreData = true;
                        }
                        AnalyticsUtils.getInstance(context).trackEvent("Photos", "Browse", "Likes", photos.size());
                        CacheHelper.NETWORK.put(key, photos);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public int getPageNumber() { return pageNumber; }
    /**
     * doInBackground reads pageNumber when it runs, so a change made after that point does not
     * affect the cache key or the offset used.
     */
    public void setPageNumber(int pn) {
        pageNumber = pn;
    }

    @Override
    protected void onPreExecute() {
        callback.started(this);
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e == null) {
            callback.finished(this);
        } else {
            callback.failed(this);
            Log.e(getClass().getName(), e.getMessage(), e);
            // IOException and its subclasses get the network message; every other exception gets
            // the generic one.
            if (e instanceof IOException) {
                BasicActivity.showMessage(context, R.string.error_network);
            } else {
                BasicActivity.showMessage(context, R.string.error_unknown);
            }
        }
    }
}
