/*
 * Keeps process-wide state in static fields that activities and background tasks share: the
 * logged-in user and the linked device record, navigation and display flags, two thumbnail
 * executors and one Jackson ObjectMapper. The user and device are read lazily from JSON files in
 * the app's private files directory and then cached. logout and unlink clear the cache before
 * deleting the file, so the next getter rereads the disk, finds nothing and returns null.
 * serverUrl redirects the fixed service URLs the tasks call, download hands a photo to
 * DownloadService, and shutdown stops both executors for good.
 */
package com.galreza.stumblr.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public final class Session 
{
    
    /**
     * Static, so it outlives any single activity: entries pushed by one screen stay until
     * something pops them.
     */
    public static final Stack<MobileBlog> backStack = new Stack<MobileBlog>();

    public static int downloadCount = 0;

    /**
     * Cache for getUser. Null means not loaded yet, no user file, or a failed read; logout resets
     * it.
     */
    private static User user;

    /**
     * Cache for getDevice, handled like user; unlink resets it.
     */
    private static DeviceRecord device;

    private static String userAgent;
    
    private static String androidId;
    
    public static int versionCode;
    
    public static long bytesInStart = 0;
    
    /**
     * The queue is unbounded, so the pool never grows past its core size of one: extra tasks wait
     * in the queue instead of starting a second thread. The 300-second keep-alive only applies to
     * threads above the core size.
     */
    public static final ThreadPoolExecutor thumbnailFetcher = new ThreadPoolExecutor(1,2,300, TimeUnit.SECONDS, new LinkedBlockingQueue());
    
    /**
     * Same single-thread layout as thumbnailFetcher, with a 180-second keep-alive.
     */
    public static final ThreadPoolExecutor photoThumbnailFetcher = new ThreadPoolExecutor(1,2,180, TimeUnit.SECONDS, new LinkedBlockingQueue());
    
    public static MobileBlog currentBlog;
    
    public static MobilePhoto currentPhoto;
    
    public static String introTitle;
    
    public static boolean showIntro = false;
    
    public static boolean showDashboard;
    
    public static boolean isTablet = false;
    
    public static boolean kindle;
    
    private static ObjectMapper mapper;
    
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    
    public static boolean hasCamera = false;

    public static ArrayList<MobilePhoto> lastModel;
    
    // On Kindle devices keep the status bar visible
    public static void kindleCheck(Activity activity) {
    	if(Session.kindle) {
		    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }

    /**
     * Only the File objects are built here. Nothing in this class creates the directories on disk.
     */
    public static File externalDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Couture");
    
    public static File uploadsDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Couture Uploads");
    

    
    /**
     * The photo, and the post when there is one, are turned into strings with
     * JTumblr.instance.toString so they can travel as String extras. The title is optional. Any
     * exception shows the error toast instead of propagating.
     */
    public static void download(Context context, String title, MobilePhoto p) {
            try {
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("photo", JTumblr.instance.toString(p.getPhoto()));
                Post post = p.getPost();
                if (post != null) {
                    intent.putExtra("post", JTumblr.instance.toString(post));
                }
                if (title != null) {
                    intent.putExtra("blogtitle", title);
                }
                context.startService(intent);
                // Shown as soon as the service is started, before any download work has run.
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.saving, p.getSafeName()), Toast.LENGTH_SHORT).show(); 
            }
            catch(Exception e) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_unknown,
                        p.getSafeName()), Toast.LENGTH_SHORT).show(); 
            }
    }
    
    /**
     * Kept in its own preferences file, apart from the "settings" file used by getSettings.
     */
    public static SharedPreferences getBookmarks(Context con) {
    	return con.getSharedPreferences(SETTINGS_BOOKMARKS_NAME, Context.MODE_PRIVATE);
    }
    
    public static void init() {}

    /**
     * Points a URL at the server named by the system property server.url (for example
     * http://127.0.0.1:8080) by swapping its scheme and host; unset, the URL stays as given.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("server.url");
        // Returns the URL unchanged when the property is unset or empty, the URL is null, or it
        // has no "://".
        if (Strings.isNull(server) || url == null || url.indexOf("://") < 0) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    public static final String SETTINGS_NAME = "settings";
    
    public static final String SETTINGS_BOOKMARKS_NAME = "bookmarks";
    
    /**
     * The cache is cleared before the delete so getUser cannot return the old object. The result
     * is File.delete's: false when no file existed, though the cache is cleared either way.
     */
    public static boolean logout(Context context) {
        File userFile = getUserFile(context);
        user = null;
        return userFile.delete();
    }

    /**
     * The user must load and have a non-empty token and a non-empty secret.
     */
    public static boolean loggedIn(Context context) {
        User u = getUser(context);
        return !(u == null || Strings.isNull(u.getToken()) || Strings.isNull(u.getSecret()));
    }
    
    public static boolean unlink(Context context) {
        File file = getDeviceFile(context);
        device = null;
        return file.delete();
    }
    
    /**
     * True only when the device file exists and parsed. A parse failure is logged by getDevice and
     * counts as not linked.
     */
    public static boolean accountLinked(Context context) {
        return getDevice(context) != null;
    }
    
    public static SharedPreferences getSettings(Context con) {
        return con.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * commit writes synchronously and finishes before this method returns.
     */
    public static void setPref(Context con, String name, String value) {
        SharedPreferences settings = getSettings(con);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Stores the static versionCode, so it must be set first; otherwise the int default of 0 is
     * saved.
     */
    public static void introShown(Context con) {
        SharedPreferences settings = getSettings(con);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("introshown", versionCode);
        editor.commit();
    }

    /**
     * Built once from Build fields and reused. Any exception while building it falls back to the
     * fixed string.
     */
    public static String getUserAgent() {
        if(userAgent == null) {
            try {
                StringBuilder sb = new StringBuilder("Mozilla (app.example");
                sb.append("; ").append(Build.PRODUCT );
                sb.append("; ").append(Build.BRAND );
                sb.append("; ").append(Build.VERSION.RELEASE);
                sb.append("; )");
                userAgent = sb.toString();
            }
            catch(Exception e) {
                Log.v("Session.init", e.getMessage());
                userAgent = "Mozilla (STU)";
            }
        }
        
        return userAgent;
    }
    
    /**
     * Example: brand "acme", product "x1" and release "4.4" give "acme x1 4.4". The result is
     * cached after the first call.
     */
    public static String getAndroidId() {
        if(androidId == null) {
            try {
                StringBuilder sb = new StringBuilder(Build.BRAND); 
                sb.append(" ").append(Build.PRODUCT);
                sb.append(" ").append(Build.VERSION.RELEASE);
                androidId = sb.toString();
            }
            catch(Exception e) {
                Log.v("Session.init", e.getMessage());
                androidId = "Couture Mobile";
            }
        }
        
        return androidId;
    }
    
    public static File getUserFile(Context context) {
        return new File(context.getFilesDir(), "user.info");
    }
    
    /**
     * Only the file is written. The cached user field is left as it was, so after an earlier load
     * getUser still returns the previous object.
     */
    public static void save(Context context, User user) 
            throws JsonGenerationException, JsonMappingException, IOException {
        
        File userFile = getUserFile(context);
        ObjectMapper mapper = getObjectMapper();
        mapper.writeValue(userFile, user);
    }
    
    public static File getDeviceFile(Context context) {
        return new File(context.getFilesDir(), "device.info");
    }
    
    /**
     * Uses the mapper the caller passes rather than getObjectMapper, and it too leaves the cached
     * device untouched.
     */
    public static void save(Context context, ObjectMapper mapper, DeviceRecord device) 
            throws JsonGenerationException, JsonMappingException, IOException {
        
        File deviceFile = getDeviceFile(context);
        mapper.writeValue(deviceFile, device);
    }

    /**
     * Created on first use. Unknown JSON properties are ignored, so a stored file with extra
     * fields still loads.
     */
    public static ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }
    
    /**
     * Returns null when the file is missing or unreadable. A failed read leaves the field null, so
     * the next call tries again.
     */
    public static DeviceRecord getDevice(Context context) {
        if (device == null) {
            try {
                File file = getDeviceFile(context);
                if (file.exists()) {
                    ObjectMapper mapper = getObjectMapper();
                    device = mapper.readValue(file, DeviceRecord.class);
                }
            }
            catch (Exception e) {
                Log.e("session", "getDevice", e);
            }
        }
        return device;
    }
    
    public static User getUser(Context context) {
        if(user == null) {
            try {
                File file = getUserFile(context);
                if (file.exists()) {
                    ObjectMapper mapper = getObjectMapper();
                    user = mapper.readValue(file, User.class);
                }
            }
            catch(Exception e) {
                Log.e("session", "getUser", e);
            }
        }
        
        return user;
    }
    
    /**
     * shutdownNow interrupts running fetches and drops queued ones. Neither executor accepts tasks
     * afterwards.
     */
    public static void shutdown() {
        thumbnailFetcher.shutdownNow();
        photoThumbnailFetcher.shutdownNow();
    }

}
