/*
 * Does the launch work behind the splash screen on a background thread. It seeds default bookmarks
 * once, deletes the files in the app's state directory, trims old history rows, registers sync for
 * a linked account and fills static Session fields with version, intro, device and traffic values.
 * The splash stays up at least two seconds because any remaining time is slept off. Several
 * optional steps sit in their own try blocks and only log failures, while an exception reaching
 * the outer try goes to onPostExecute. On success it starts MainActivity and finishes the splash;
 * on failure it shows an error dialog whose button closes the activity.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.MainActivity;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.chrono.ISOChronology;

/**
 * Description: Handles startup functionality (bookmark migration, cleanup, minimum splash time)
 */
public class StartupTask extends AsyncTask<Void, Void, Exception> implements Comparator<File> {

    private Activity activity;

    public StartupTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Exception doInBackground(Void... args) {
        // The 2000 ms minimum is measured from here, so all of the startup work below counts
        // toward it.
        long start = System.currentTimeMillis();
        long splashMinimum = 2000;

        // The counter is reset on every launch.
        Session.downloadCount = 0;

        Exception result = null;
        try {
            // The returned instance is discarded; the call only obtains the analytics helper once
            // at startup.
            AnalyticsUtils.getInstance(activity);

            migrateBookmarks();
            // cleanCache catches nothing itself, so a failure there ends startup with the error
            // dialog.
            cleanCache();
            purgeHistory(); //runs in background


            SharedPreferences settings = Session.getSettings(activity);



            if (Session.accountLinked(activity)) {
                BasicActivity.registerSync(activity.getApplicationContext());
            }

            Session.getUser(activity);


            //set version info

            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                Session.versionCode = pi.versionCode;
                //check for new release
                int lastShownVersionCode = settings.getInt("introshown", 0);
                if (lastShownVersionCode != Session.versionCode) {
                    Session.showIntro = true;
                    Session.introTitle = activity.getString(R.string.intro_title, Session.versionCode);
                }
                // Sets Session.kindle only when both the manufacturer and the model strings
                // contain the expected text; a null field is treated as empty.
                if (Strings.ifNull(Build.MANUFACTURER, "").indexOf("Amazon") != -1 && Strings.ifNull(Build.MODEL, "").indexOf("Kindle Fire") != -1) {
                    Session.kindle = true;
                }
            } catch (Throwable ignore) {
                Log.e("startup", "packageinfo", ignore);
            }

            //test for iso date handling
            try {
                // The camera check shares this try, so if ISOChronology fails, hasCamera is left
                // unchanged.
                ISOChronology.getInstance();

                if (activity.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA)) {
                    Session.hasCamera = true;
                }
            } catch (Throwable e) {
                Log.e("startup", "isochron", e);
            }

            //test for wide screen, then wait out the minimum splash time
            try {
                Session.isTablet = isTablet();
                // Example: if the work so far took 700 ms, the thread sleeps the remaining 1300
                // ms, and past 2000 ms there is no sleep. An interruption is logged and startup
                // goes on.
                if (System.currentTimeMillis() - start < splashMinimum) {
                    Thread.sleep(splashMinimum - (System.currentTimeMillis() - start));
                }
            } catch (Throwable ie) {
                Log.e("startup", "istablet", ie);
            }

            Session.showDashboard = settings.getBoolean("today.dashboard", false);

            int thisApp = android.os.Process.myUid();

            // Stored as this app's received-bytes baseline at launch; TrafficStats returns
            // UNSUPPORTED where per-uid counts are unavailable.
            Session.bytesInStart = TrafficStats.getUidRxBytes(thisApp);

        } catch (Exception ex) {
            result = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Exception result) {
        if (result == null) {

            Intent startintent = new Intent(activity, MainActivity.class);


            activity.startActivity(startintent);
            // Finishing the splash keeps Back in MainActivity from returning to it.
            activity.finish();
        } else {
            Log.e(getClass().getName(), "Init", result);

            String message = activity.getString(R.string.error_startup);

            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.error));
            adb.setMessage(message);

            // The only button closes the splash activity; the dialog offers no retry.
            adb.setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });

            adb.show();
        }
    }

    /**
     * Exceptions are logged and not rethrown, so a failed seeding never blocks startup.
     */
    private void migrateBookmarks() {

        try {
            SharedPreferences settings = Session.getSettings(this.activity);

            // Seeding happens once and is guarded by initbookmarks. The flag is cleared only after
            // all saves succeed, so an exception leaves it true and seeding runs again on the next
            // launch. The app's own bookmark and each seed blog are looked up by name first, so a
            // rerun does not duplicate them.
            if (settings.getBoolean("initbookmarks", true)) {
                SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this.activity);

                BookmarkRecord bk = new BookmarkRecord();
                bk.setTitle("Stumblr Android");
                bk.setName("stumblmaster.tumblr.com");

                if (dao.lookup("name", bk.getName()) == null) {
                    dao.save(bk);
                }


                // Fixed list of seed blogs, each a host name with a display title.
                List<Blog> seeds = new ArrayList<Blog>();

                seeds.add(new Blog("gq.tumblr.com", "GQ"));
                seeds.add(new Blog("gqfashion.tumblr.com", "GQ Fashion"));
                seeds.add(new Blog("gqspain.tumblr.com", "GQ Spain"));
                seeds.add(new Blog("papermag.tumblr.com", "Paper Mag"));
                seeds.add(new Blog("lurvemag.tumblr.com", "Lurve"));
                seeds.add(new Blog("tommyhilfiger.tumblr.com", "Tommy Hilfiger"));
                seeds.add(new Blog("jcrew.tumblr.com", "JCREW"));
                seeds.add(new Blog("bananarepublic.tumblr.com", "Banana Republic"));
                seeds.add(new Blog("urbanoutfitters.tumblr.com", "Urban Outfitters"));
                seeds.add(new Blog("americanapparel.tumblr.com", "American Apparel"));
                seeds.add(new Blog("nicolemiller.tumblr.com", "Nicole Miller"));
                seeds.add(new Blog("dorkydorasdee.tumblr.com", "DORKY~DORAS~DEE"));
                seeds.add(new Blog("cutfromadiffcloth.tumblr.com", "Cut From a Different Cloth"));


                for (Blog b : seeds) {
                    BookmarkRecord existing = dao.get("name", "\"" + b.getName() + "\"");

                    if (existing == null) {
                        BookmarkRecord bookmark = new BookmarkRecord();
                        bookmark.setName(b.getName());
                        // Falls back to the host name when a seed has no title.
                        bookmark.setTitle(Strings.ifNull(b.getTitle(), b.getName()));

                        dao.save(bookmark);
                    }

                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("initbookmarks", false);
                editor.commit();
            }
        } catch (Exception ex) {
            Log.e("migrate", ex.getMessage(), ex);
        }
    }

    @Override
    public int compare(File object1, File object2) {
        // Orders files by last-modified time, oldest first; for example, 1000 against 2000 gives
        // -1.
        return Double.compare(object1.lastModified(), object2.lastModified());
    }


    private void purgeHistory() {
        SimpleDAO<HistoryRecord> historyDao = HistoryRecord.getDao(this.activity);

        Cursor c = null;
        try {

            // Ascending modified order puts the oldest rows first, so the rows deleted below are
            // the oldest ones.
            c = historyDao.find("modified asc");

            SharedPreferences settings = Session.getSettings(this.activity);

            int maxcount = settings.getInt("history.maxrows", 500);

            int count = c.getCount();
            // Example: 620 rows with the default limit of 500 deletes the 120 oldest, while 500
            // rows or fewer deletes nothing.
            if (count > maxcount) {
                int max_to_trim = count - maxcount;

                for (int i = 0; i < max_to_trim; i++) {
                    // Stops early if the cursor runs out before the trim count is reached.
                    if (c.moveToNext()) {
                        HistoryRecord history = new HistoryRecord();
                        history.load(c);

                        // Rows without a guid use the delete call with the extra true argument;
                        // rows with a guid use the one-argument form.
                        if (history.getGuid() == null) {
                            historyDao.delete(history.getLuid(), true);
                        } else {
                            historyDao.delete(history.getLuid());
                        }
                    } else {
                        break;
                    }

                }
            }
        } catch (Exception ex) {
            Log.e("startup", "cleanhist", ex);
        } finally {
            // The cursor is closed whether trimming finished, stopped early or threw.
            if (c != null) {
                c.close();
            }
        }
    }

    private void cleanCache() {
        File cacheDir = new File(this.activity.getFilesDir(), "state");

        if (cacheDir.exists()) {
            // Only direct children are deleted; a non-empty subdirectory fails to delete and the
            // log line shows false.
            for (File f : cacheDir.listFiles()) {
                long size = f.length();
                Log.d(getClass().getName(), "Removed " + f.getName() + " " + Strings.getSizeString(size) + "  " + f.delete());
            }
        }
    }


    private boolean isTablet() {
        boolean result = false;

        try {
            DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
            // Width and height in inches from the density bucket: 1280x800 at 160 dpi gives 8.0 by
            // 5.0, a 9.43 inch diagonal and so a tablet, while 1080x1920 at 480 dpi gives 4.59 and
            // so not.
            double x = (double) dm.widthPixels / dm.densityDpi;
            double y = (double) dm.heightPixels / dm.densityDpi;
            double screenInches = Math.sqrt(x * x + y * y);
            if (screenInches >= 6.5) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e("WALLPAPER", "istablet", ex);
        }

        // Stays false when the display metrics cannot be read.
        return result;
    }
}
