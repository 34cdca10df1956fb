/*
 * Loads one page of the logged-in user's dashboard posts via JTumblr and flattens them into a list
 * of MobilePhoto items, one per photo, each linked to its post. The network cache is checked first
 * under "dashboard.<page>". On a miss the fetch starts at offset pageNumber*pageSize, posts
 * without photos are counted as skipped, an analytics event records the photo count, and the list
 * is cached. onPostExecute builds a footer summary and hands the photos to the activity, or shows
 * an error.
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
import com.galreza.stumblr.mobile.Tumblr;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DashboardTask extends AsyncTask<Void, Void, Exception>
{
    private Tumblr activity;

    private List<MobilePhoto> photos;
    
    private int pageSize;
    
    private int pageNumber;
    
    private int start;
    
    private String footer;
    
    private int returned = 0;
    
    private int skipped = 0;
    
    public DashboardTask(Tumblr activity, int pageNumber, int pageSize) {
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        // Example: page 3 with size 20 gives start 60, the post offset sent to getDashboard.
        this.start = pageNumber * pageSize;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getReturned() {
        return returned;
    }

    public void setReturned(int returned) {
        this.returned = returned;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Exception doInBackground(Void... args) {
        try {
        
            String key = "dashboard." + pageNumber;
            // On a cache hit, returned and skipped stay 0, so the footer reports 0 posts for a
            // cached page.
            photos = (List<MobilePhoto>)CacheHelper.NETWORK.get(key);
            User u = Session.getUser(activity);
            if(photos == null) {
                photos = new LinkedList<MobilePhoto>();
                Post[] posts = JTumblr.instance.getDashboard(u, start, pageSize);
                // Counts posts, not photos. A post with four photos adds 1 here and 4 to the photo
                // list.
                returned = posts.length;
                for (Post p: posts){
                    if(p.getPhotos() != null) {
                        for (Photo ph: p.getPhotos()) {
                            MobilePhoto mp = new MobilePhoto(ph);
                            // Each photo keeps its post, so later code such as Session.download
                            // can send the post along with the photo.
                            mp.setPost(p);
                            photos.add(mp);
                        }
                        // After wrapping, the post's own photo array is set to null; each
                        // MobilePhoto still holds its Photo and the Post.
                        p.setPhotos(null);
                    }
                    else {
                        // Counts posts whose photo array is null, not individual photos.
                        skipped++;
                    }
                }
                AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Dashboard", photos.size());
                // Only a network fetch stores into the cache; a cache hit returns before reaching
                // this line.
                CacheHelper.NETWORK.put(key, photos);
                
            }
            return null;
        }
        catch(Exception e) {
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
    protected void onPostExecute(Exception exception) {
        activity.setBackgroundActivity(false);
        
        // Example: page 3, size 20, 20 posts, 45 photos and 2 skipped give "Page 3, 60-80,
        // returned 20 posts and 45 photos. 2 skipped." The footer is built before the exception
        // check.
        footer = "Page " + pageNumber + ", " + start + "-" + (start+pageSize) 
                + ", returned " + returned + " posts and " + photos.size()
                + " photos. " + skipped + " skipped.";
        
        if(exception == null){
            activity.addResults(this, photos);
        } 
        else {
            Log.e(getClass().getName(), exception.getMessage(), exception);
            if(exception instanceof IOException){
                // Here IOException maps to err_tumblr_unknown, not the error_network text used by
                // the comments tasks.
                activity.showMessage(R.string.err_tumblr_unknown);
            }
            else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }
    
}
