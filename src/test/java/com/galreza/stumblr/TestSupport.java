package com.galreza.stumblr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.astrientlabs.jtumblr.JTumblr;
import com.galreza.stumblr.net.Session;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stand-in server once for the test run, points the app at it, and waits for the
 * app's background work.
 */
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("server.url", server.getUrl());
        return server;
    }

    /** Signs in as the stand-in's user, as the sign-in screen would have. */
    public static void signIn(Context context) throws Exception {
        Session.logout(context);
        Session.save(context, JTumblr.instance.getUser());
    }

    /** Forgets the signed-in user and the linked device that earlier tests may have left. */
    public static void signOut(Context context) {
        Session.logout(context);
        Session.unlink(context);
    }

    /** Runs the main looper until the condition answers non-null and non-false, for 20 s at most. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
