/*
 * Runs as a background IntentService that, on each intent, trims the app cache directory,
 * refreshes the logged-in user and a cached list of followed blogs, and, when an account is
 * linked, runs sync passes for history, bookmarks and optionally likes. The static dbHelper and
 * running flag are shared by every instance, and running stops sync() from starting while another
 * call is still inside it. Each pass returns a SyncLogRecord that is saved only when it counted
 * changes or a non-zero status, and its counts are always sent to analytics. The class is also the
 * Comparator that sorts cache files oldest first.
 */
package com.galreza.stumblr.mobile.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.mobile.db.DBHelper;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

public class SyncService extends IntentService implements Runnable, Comparator<File> {

	public static DBHelper dbHelper;
	/** The context sync() runs through; the data classes reach the database by it. */
	Context syncContext;
	/**
	 * Pattern gives the full weekday name, short month, day of month and 12-hour time with an
	 * AM/PM marker.
	 */
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"EEEEE MMM dd h:mm a");
	public static boolean running = false;

	public SyncService() {
		super("SyncService");
		Log.d(getClass().getName(), "SyncService created");
		try {
			// A failure here is only logged, and sync() calls getInstance again with its own
			// context while dbHelper is still null.
			dbHelper = DBHelper.getInstance(this);
		} catch (Exception e) {
			Log.e("syncservice", "init", e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		run();
	}

	@Override
	public void run() {
		// Each step is guarded on its own, so a cache cleanup failure does not stop the user
		// refresh or the sync, and nothing thrown escapes the worker thread.
		try {
			SharedPreferences settings = getSharedPreferences("settings",
					MODE_PRIVATE);
			try {
				cleanCache(settings);
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			}
			if (Session.loggedIn(this))
				updateUser();
			if (Session.accountLinked(this))
				sync(getApplicationContext(), settings);
		} catch (Throwable t) {
			Log.e("syncservice", "run", t);
		}
	}

	public void updateUser() {
		try {
			User user = JTumblr.instance.getUser();
			Session.save(this, user);
			int following = user.getFollowing();
			File cacheFile = new File(getFilesDir(), "following.json");
			// The followed-blogs cache is only topped up when following.json already exists and
			// was last modified more than 86,400,000 ms (24 hours) ago, and only when it holds
			// fewer blogs than the user follows; otherwise only the user is saved to the session.
			if (cacheFile.exists()
					&& cacheFile.lastModified() < System.currentTimeMillis()
							- (24 * 60 * 60 * 1000))
				try {
					Blog[] blogs = JTumblr.instance.parseFile(cacheFile,
							Blog[].class);
					// Merging by name lets freshly fetched entries replace stale ones. For
					// example, following 95 gives 5 pages, and day 132 gives page 2, which is
					// offset 40.
					if (blogs.length < following) {
						// Rounds up so a partial last page still counts: 100 followed gives 5
						// pages, 101 gives 6.
						int pages = (following + 19) / 20;
						HashMap<String, Blog> blogMap = new HashMap<String, Blog>();
						for (Blog b : blogs)
							blogMap.put(b.getName(), b);
						// refresh a different page of followed blogs each day
						int page = Calendar.getInstance().get(
								Calendar.DAY_OF_YEAR)
								% pages;
						blogs = JTumblr.instance.getFollowing(user,
								page * 20, 20);
						for (Blog b : blogs)
							blogMap.put(b.getName(), b);
						blogs = blogMap.values().toArray(new Blog[] {});
						// Caps the file at 100 entries; which ones are kept follows the HashMap's
						// iteration order, not how recently they were fetched.
						if (blogs.length > 100) {
							Blog newBlogs[] = new Blog[100];
							System.arraycopy(blogs, 0, newBlogs, 0, 100);
							blogs = newBlogs;
						}
						// An empty merge leaves the existing file as it was.
						if (blogs.length > 0)
							JTumblr.instance.toFile(cacheFile, blogs);
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "updateUser", e);
		}
	}

	public void sync(Context context, SharedPreferences settings) {
		// A call made while another sync is running returns at once without doing anything.
		if (running)
			return;
		Log.d(getClass().getName(), "Starting synchronzation");
		running = true;
		try {
			syncContext = context;
			if (dbHelper == null)
				dbHelper = DBHelper.getInstance(context);
			if (dbHelper == null)
				return;
			// Without a device record no pass runs; the finally block still clears running on this
			// and every other early return.
			DeviceRecord device = Session.getDevice(context);
			if (device == null)
				return;
			try {
				ArrayList<DataClass<?>> syncList = new ArrayList<DataClass<?>>(
						3);
				// Passes run in list order: history and bookmarks always, likes only when the
				// "sync.likes" setting is true, which defaults to false.
				syncList.add(new HistoryDataClass(this, settings));
				syncList.add(new BookmarksDataClass(this, settings));
				if (settings.getBoolean("sync.likes", false))
					syncList.add(new LikesDataClass(this, settings));
				SimpleDAO<SyncLogRecord> syncLogDAO = SyncLogRecord
						.getDao(context);
				for (DataClass<?> syncPass : syncList) {
					SyncLogRecord syncLog = syncPass.sync();
					syncLog.setDescription(syncPass.getDisplayName());
					// only log passes that changed something or failed
					if ((syncLog.inAdds > 0 || syncLog.inDeletes > 0
							|| syncLog.inUpdates > 0 || syncLog.outAdds > 0
							|| syncLog.outDeletes > 0 || syncLog.outUpdates > 0)
							|| syncLog.getStatus() != 0)
						syncLogDAO.save(syncLog);
					// The label lists inbound adds, deletes and updates, then " i<>o ", then the
					// outbound ones, e.g. "2,0,1 i<>o 0,0,0"; passes that were not saved are still
					// tracked.
					AnalyticsUtils.getInstance(context).trackEvent(
							"Sync",
							syncPass.getName(),
							syncLog.inAdds + "," + syncLog.inDeletes
									+ "," + syncLog.inUpdates + " i<>o "
									+ syncLog.outAdds + ","
									+ syncLog.outDeletes + ","
									+ syncLog.outUpdates, 1L);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "onHandleIntent", e);
			}
		} catch (Exception e) {
			Log.e("syncservice", "run", e);
		} finally {
			running = false;
		}
	}

	@Override
	public int compare(File object1, File object2) {
		// Ascending lastModified, so after Arrays.sort the oldest file sits at index 0 for the
		// size-trimming loop.
		return Double.compare(object1.lastModified(), object2.lastModified());
	}

	private void cleanCache(SharedPreferences settings) {
		// The limit is the "cache.limit" setting in megabytes, default 5, which is 5,242,880
		// bytes.
		long maxCacheSize = settings.getInt("cache.limit", 5) * 1048576;
		long totalMemory = 0;
		// Cutoff is three days back: 3 × 86,400,000 = 259,200,000 ms.
		long longerAgo = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3));
		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();
		Arrays.sort(files, this);
		// Files removed for their age no longer count towards the size.
		for (File file : cacheDir.listFiles()) {
			if (file.lastModified() < longerAgo)
				file.delete();
			else
				totalMemory += file.length();
		}
		Log.d(getClass().getName(), files.length + " Stored cache before: "
				+ Strings.getSizeString(totalMemory));
		// delete oldest files first until under the limit
		for (int i = 0, stop = files.length; totalMemory > maxCacheSize
				&& i < stop; i++) {
			totalMemory -= files[i].length();
			files[i].delete();
		}
		Log.d(getClass().getName(),
				"Stored cache after: " + Strings.getSizeString(totalMemory));
	}

}
