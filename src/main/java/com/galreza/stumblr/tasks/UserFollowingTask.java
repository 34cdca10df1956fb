/*
 * Loads one page of the blogs the logged-in user follows and gives them to the Tumblr activity.
 * Pages are cached in CacheHelper.NETWORK under a key of user name, page number and page size, so
 * asking again for the same page skips the network. Each Blog is wrapped in a MobileBlog. Every
 * Throwable is returned instead of thrown. onPostExecute passes the list to addResults on success
 * and only logs it otherwise.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.mobile.Tumblr;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;

import java.util.LinkedList;
import java.util.List;

public class UserFollowingTask extends AsyncTask<Void, Void, Throwable> {
  private List<MobileBlog> blogs;
  private Tumblr activity;
  private int pageSize;
  private int pageNumber;

  public UserFollowingTask(Tumblr parent, int page, int pageSize) {
    this.activity = parent;
    this.pageSize = pageSize;
    this.pageNumber = page;
  }

  @Override
  protected Throwable doInBackground(Void... params) {
    try {
      User u = Session.getUser(activity);

      // The key holds the user name, the page and its size.
      String key = "following." + u.getName() + "." + pageNumber + "." + pageSize;

      this.blogs = (List) CacheHelper.NETWORK.get(key);

      if (this.blogs == null) {
        this.blogs = new LinkedList<MobileBlog>();

        // The offset is pageNumber * pageSize, so page 3 with size 10 starts at 30.
        Blog[] following = JTumblr.instance.getFollowing(u, pageNumber * pageSize, pageSize);

        for (Blog b : following) {
          this.blogs.add(new MobileBlog(b));
        }

        // An empty page is cached as well.
        CacheHelper.NETWORK.put(key, blogs);
      }

      return null;
    }
    catch (OutOfMemoryError oome) {
      // An OutOfMemoryError is returned and handled like any other Throwable.
      return oome;
    }
    catch (Throwable t) {
      return t;
    }
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    // Both the cache key and the offset are built from these fields in doInBackground, so set them
    // before the task runs.
    this.pageNumber = pageNumber;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected void onPostExecute(Throwable result) {
    if (result == null) {
      activity.addResults(this, this.blogs);
    }
    else {
      Log.e("userfollowing", "post", result);
    }
  }
}
