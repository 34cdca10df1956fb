package com.galreza.stumblr.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Use this class to implement event tracking and analytics across
 * all platforms, hopefully keeping the tracking code in this one
 * location.
 *
 * NOTE: The tracking methods are currently no-ops.
 */
public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    // simple singleton support for now
    private static AnalyticsUtils sInstance;
    /**
     * The first caller's context builds the only instance; later calls ignore their context
     * argument and return that same instance.
     */
    public static AnalyticsUtils getInstance(Context context) {
        if (sInstance == null)
            sInstance = new AnalyticsUtils(context);
        return sInstance;
    }

    public static final String CATEGORY_TUMBLR = "Tumblr";
    public static final String CATEGORY_BLOGS = "Blogs";
    public static final String CATEGORY_PHOTOS = "Photos";
    public static final String CATEGORY_POSTS = "Posts";
    public static final String CATEGORY_ACCOUNT = "Account";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_SYNC = "Sync";

    /**
     * A null context still creates the instance but skips startSession, so no session is begun for
     * it.
     */
    private AnalyticsUtils(Context context) {
        if (context != null) {
            Log.d(TAG, "Initializing Analytics");
            startSession(context);
        }
    }

    /**
     * Runs once from the constructor, when getInstance first gets a non-null context.
     */
    public void startSession(Context context) {
    }

    public void trackEvent(String category, String action, String label, long value) {
    }

    public void stopSession() {
    }

    public void startActivity(Activity activity) {
    }

    public void stopActivity(Activity activity) {
    }

    public void trackPageView(String pageName) {
    }

    public void trackException(String action, Throwable exception, boolean fatal) {

    }
}
