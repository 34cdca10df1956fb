/*
 * Loads one page of the session user's liked posts and flattens every photo of every post into
 * MobilePhoto objects linked back to their post. It hands that list to the ViewLikes activity.
 * Pages are kept in the shared network cache, so a repeated page number is served without a
 * request. The background step returns its exception, if any, and onPostExecute either delivers
 * the photos or shows an error message.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.ViewLikes;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LikesTask extends AsyncTask<Void, Void, Exception> {

    private int pageNumber;

    private int pageSize;

    private List<MobilePhoto> photos;

    private ViewLikes activity;

    public LikesTask(ViewLikes activity, int pageNumber, int pageSize) {
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Exception doInBackground(Void... args) {
        try {
        	// The key holds only the page number, so a cached page is reused whatever pageSize is
        	// asked for.
        	String key = "likes." + pageNumber;
        	photos = (List<MobilePhoto>)CacheHelper.NETWORK.get(key);
        	if(photos == null) {
        		User user = Session.getUser(activity);
        		// The offset is the page number times the page size, so page 2 with a size of 20
        		// starts at item 40.
        		Post[] posts = JTumblr.instance.getLikes(user, pageNumber * pageSize, pageSize);
        		// When the service returns null, nothing is cached and photos stays null for
        		// onPostExecute.
        		if (posts != null) {
        			photos = new LinkedList<MobilePhoto>();
        			for (Post post : posts) {
        				if (post.getPhotos() != null) {
        					for (Photo photo : post.getPhotos()) {
        						MobilePhoto mobilePhoto = new MobilePhoto(photo);
        						mobilePhoto.setPost(post);
        						photos.add(mobilePhoto);
        					}
        				}
        			}
        			AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Likes", photos.size());
        			CacheHelper.NETWORK.put(key, photos);
        		}
        	}
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception e) {
        activity.setBackgroundActivity(false);
        if (e == null) {
            activity.addResults(this, photos);
        } else {
            Log.e(getClass().getName(), e.getMessage(), e);
            // Only an IOException is shown as a network error; every other exception gets the
            // generic message.
            if (e instanceof IOException) {
                activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }

}
