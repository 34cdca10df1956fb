/*
 * Builds the list of blogs for the main screen in the background and hands each one to
 * MainActivity. Blogs are gathered in a fixed order: bookmarks (newest modified first), then one
 * page of followed blogs from a three-day file cache or the network, then shuffled built-in seed
 * blogs while the list is still short. Each source is switched by a preference, and failures in
 * the first two are only logged. The combined list is deduplicated by MobileBlog name and capped
 * at maxBlogs. onPreExecute clears the screen and sets the busy flag; onPostExecute clears the
 * flag and then either shows the user's name and avatar or an error message.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.MainActivity;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TodayTask extends AsyncTask<Void, Void, Exception> {
  protected MainActivity main;
  /**
   * Set at the end of doInBackground and read by onPostExecute; it stays null if an exception is
   * thrown first.
   */
  User user;

  public TodayTask(MainActivity main) {
    this.main = main;
  }

  @Override
  protected Exception doInBackground(Void... args) {
    try {
      SharedPreferences prefs = Session.getSettings(main);
      int maxBlogs = prefs.getInt("today.maxblogs", 18);

      // On a tablet the limit is at least 24: a stored 18 becomes 24, while a stored 30 stays 30.
      if (Session.isTablet) {
        maxBlogs = Math.max(24, maxBlogs);
      }

      boolean listBookmarks = prefs.getBoolean("today.listbookmarks", false);
      List<Blog> blogs = new ArrayList<Blog>();

      // Bookmark errors are logged and not returned, so the following and seed sources can still
      // fill the list.
      if (listBookmarks) {
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(main);
        Cursor c = null;

        try {
          // Newest-modified bookmarks come first, which matters because blogs late in the list are
          // dropped once maxBlogs is reached.
          c = dao.find("modified desc");

          if (c != null) {
            if (c.getCount() > 0) {
              int columnName = c.getColumnIndex("name");
              int columnTitle = c.getColumnIndex("title");

              c.moveToFirst();

              while (!c.isAfterLast()) {
                Blog b = new Blog(c.getString(columnName), c.getString(columnTitle));

                blogs.add(b);

                c.moveToNext();
              }
            }
          }
        }
        catch (Exception xdb) {
          Log.e(this.getClass().getName(), xdb.getMessage(), xdb);
        }
        finally {
          if (c != null) {
            c.close();
          }
        }
      }

      boolean listFollowing = prefs.getBoolean("today.listfollowing", true);

      if (listFollowing && Session.loggedIn(main)) {
        try {
          User u = Session.getUser(main);
          File cacheFile = new File(main.getFilesDir(), "following.json");
          Blog[] ba = null;

          // try to read from the file first
          if (cacheFile.exists() && System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3) < cacheFile.lastModified()) {
            // Reached only when the cache file was modified within the last three days
            // (1000*60*60*24*3 = 259,200,000 ms, which fits in an int). A parse error is logged
            // and leaves ba null, so the network is used instead.
            try {
              ba = JTumblr.instance.parseFile(cacheFile, Blog[].class);
            }
            catch (Exception pe) {
              Log.e(this.getClass().getName(), pe.getMessage(), pe);
            }
          }

          // didn't get it from the file so pull it off the network
          if (ba == null || ba.length == 0) {
            // Picks a random 20-blog page. With 95 followed blogs, pages is 5, page is 0 to 4 and
            // the offset is 0, 20, 40, 60 or 80. Fewer than 20 followed blogs gives pages 1, so the
            // offset is always 0.
            int pages = (u.getFollowing() + 19) / 20;
            // Math.random() is below 1, so page always falls in 0 to pages-1. With 0 followed
            // blogs, pages is 0 and page is 0.
            int page = Double.valueOf(Math.random() * pages).intValue();

            ba = JTumblr.instance.getFollowing(u, page * 20, 20);

            // An empty page is not cached, so the next run tries the network again. A non-empty
            // page overwrites the file, and later runs reuse that same page until the file is
            // three days old.
            if (ba.length > 0) {
              JTumblr.instance.toFile(cacheFile, ba);
            }
          }

          // Blogs from the file count as well as those from the network.
          for (Blog b : ba) {
            blogs.add(b);
          }

        }
        catch (Exception je) {
          // Errors here are only logged, as with bookmarks, so seeds can still fill the list.
          Log.e(this.getClass().getName(), je.getMessage(), je);
        }
      }

      boolean showSeeds = prefs.getBoolean("today.showdefault", true);
      // For example, 18 allowed with 5 bookmarks and 0 followed blogs gives needed = 13.
      int needed = maxBlogs - blogs.size();

      if (showSeeds && needed > 0) {
        List<Blog> initialBlogs = new ArrayList<Blog>();

        initialBlogs.add(new Blog("vogue.tumblr.com", "Vogue"));
        initialBlogs.add(new Blog("vogueparis.tumblr.com", "Vogue Paris"));
        initialBlogs.add(new Blog("vogueaustralia.tumblr.com", "Vogue Australia"));
        initialBlogs.add(new Blog("elle.tumblr.com", "Elle"));
        initialBlogs.add(new Blog("womensweardaily.tumblr.com", "WWD"));
        initialBlogs.add(new Blog("v-magazine.tumblr.com", "V Mag"));
        initialBlogs.add(new Blog("wmagazine.tumblr.com", "W"));
        initialBlogs.add(new Blog("tmagazine.tumblr.com", "T Magazine"));
        initialBlogs.add(new Blog("luckymag.tumblr.com", "Lucky"));
        initialBlogs.add(new Blog("glamour.tumblr.com", "Glamour"));
        initialBlogs.add(new Blog("teenvogue.tumblr.com", "Teen Vogue"));
        initialBlogs.add(new Blog("harpersbazaar.tumblr.com", "Harper's Bazaar"));
        initialBlogs.add(new Blog("marieclairemag.tumblr.com", "Marie Claire"));
        initialBlogs.add(new Blog("instyle.tumblr.com", "InStyle"));
        initialBlogs.add(new Blog("anothermag.tumblr.com", "AnOther"));
        initialBlogs.add(new Blog("flarefashion.tumblr.com", "Flare"));
        initialBlogs.add(new Blog("insidefashionista.tumblr.com", "Fashionista"));
        initialBlogs.add(new Blog("businessoffashion.tumblr.com", "Business of Fashion"));
        initialBlogs.add(new Blog("oystermag.tumblr.com", "Oyster Mag"));
        initialBlogs.add(new Blog("oscarprgirl.tumblr.com", "OscarPRGirl"));
        initialBlogs.add(new Blog("marcjacobs.tumblr.com", "Marc Jacobs"));
        initialBlogs.add(new Blog("gucci.tumblr.com", "Gucci"));
        initialBlogs.add(new Blog("dolcegabbana.tumblr.com", "Dolce &amp; Gabbana"));
        initialBlogs.add(new Blog("dknyprgirl.tumblr.com", "DKNYPRGirl"));
        initialBlogs.add(new Blog("juicycouture.tumblr.com", "Juicy Couture"));
        initialBlogs.add(new Blog("adayathrill.tumblr.com", "Jimmy Choo"));
        initialBlogs.add(new Blog("clubmonaco.tumblr.com", "Club Monaco"));
        initialBlogs.add(new Blog("bcbgmaxazria.tumblr.com", "BCBG Max Azria"));
        initialBlogs.add(new Blog("anntaylor.tumblr.com", "Ann Taylor"));
        initialBlogs.add(new Blog("modcloth.tumblr.com", "ModCloth"));
        initialBlogs.add(new Blog("rebeccaminkoff.tumblr.com", "Rebecca Minkoff"));
        initialBlogs.add(new Blog("loverachelroy.tumblr.com", "Rachel Roy"));
        initialBlogs.add(new Blog("venacavanyc.tumblr.com", "Vena Cava"));
        initialBlogs.add(new Blog("elietahari.tumblr.com", "Elie Tahari"));
        initialBlogs.add(new Blog("bergdorfgoodman.tumblr.com", "Bergdorf Goodman"));
        initialBlogs.add(new Blog("neimanmarcus.tumblr.com", "Neiman Marcus"));
        initialBlogs.add(new Blog("maccosmetics.tumblr.com", "MAC Cosmetics"));
        initialBlogs.add(new Blog("afrochicgist.tumblr.com", "AfroChicGist"));
        initialBlogs.add(new Blog("bcconfidential.tumblr.com", "BC Confidential"));
        initialBlogs.add(new Blog("fordmodels.tumblr.com", "Ford Models"));
        initialBlogs.add(new Blog("altamiranyc.tumblr.com", "ALTAMIRA"));
        initialBlogs.add(new Blog("modelsofcolor.tumblr.com", "Models of Color"));
        initialBlogs.add(new Blog("glamour.tumblr.com", "Glamour"));
        initialBlogs.add(new Blog("shoelust.tumblr.com", "SHOELUST"));
        initialBlogs.add(new Blog("wmagazine.tumblr.com", "W Magazine"));
        initialBlogs.add(new Blog("missladyfinger.tumblr.com", "Miss Lady Finger"));
        initialBlogs.add(new Blog("instyle.tumblr.com", "InStyle"));

        // Shuffling picks a different random subset of seeds on each run.
        Collections.shuffle(initialBlogs);

        // Up to maxBlogs seeds are added, not just the number needed: with 5 bookmarks and
        // maxBlogs 18, 18 seeds are added, and the loop below stops after 18 unique blogs.
        blogs.addAll(initialBlogs.subList(0, Math.min(initialBlogs.size(), maxBlogs)));
      }

      int count = 0;
      Set<String> blogNames = new HashSet<String>();
      
      for (Blog b : blogs) {
        // MobileBlog gives the long name, so "elle" and "elle.tumblr.com" count as one blog.
        MobileBlog blog = new MobileBlog(b);

        if (blogNames.contains(blog.getName())) {
          continue;
        }

        blogNames.add(blog.getName());
        // Called from the background thread, once per unique blog, in list order.
        main.addResult(this, blog);

        count++;

        // Skipped duplicates do not count toward the limit.
        if (count >= maxBlogs) {
          break;
        }
      }

      // The user is read here so onPostExecute can update the title without calling Session on the
      // UI thread.
      this.user = Session.getUser(main);
    }
    catch (Exception e) {
      return e;
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    // Runs on the UI thread before doInBackground, so the screen is cleared before any addResult
    // call.
    main.setBackgroundActivity(true);
    main.clear();
  }

  @Override
  protected void onPostExecute(Exception result) {
    main.setBackgroundActivity(false);

    if (result == null) {
      try {
        if (user != null) {
          TextView appTitle = (TextView) main.findViewById(R.id.apptitle);

          // The title and avatar are changed only when the name differs from the title shown, so
          // the avatar is not fetched again on every run with the same user.
          if (!user.getName().equals(appTitle.getText())) {
            appTitle.setText(user.getName());
            appTitle.setOnClickListener(main);
            
            ImageView imageView = (ImageView) main.findViewById(R.id.mainicon);

            imageView.setTag(user.getSmallAvatarUrl());
            Session.photoThumbnailFetcher.execute(new LoadImageJob(main, main, imageView, user.getSmallAvatarUrl(), main.imageCallback, 0, 0, true));
          }
        }
      }
      catch (Exception e) {
        Log.e(getClass().getSimpleName(), "setuser", e);
      }
    }
    else {
      Log.e(this.getClass().getSimpleName(), result.getMessage(), result);

      // An IOException is shown as a network error; any other exception is shown as an unknown
      // error.
      if (result instanceof IOException) {
        main.showMessage(R.string.error_network);
      }
      else {
        main.showMessage(R.string.error_unknown);
      }
    }
  }
}
