/*
 * Drives the launcher path from end to end in Robolectric: a Splash seeds bookmarks and hands over
 * to MainActivity, whose list fills with the day's blogs; and a failing start-up shows an error
 * dialog whose exit button closes the Splash without opening anything. The two tests share only
 * setUp's TestSupport.server call.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.BookmarkRecord;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void launcherSeedsBookmarksAndOpensMainWithTodaysBlogs() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits for the Splash to start its next activity, which must be MainActivity, with the
        // Splash finishing itself.
        Intent next = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(14, BookmarkRecord.getDao(splash).records().size());

        // MainActivity is built with the very intent the Splash sent, so it starts as it would
        // from the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        final View busy = main.findViewById(R.id.busy);
        TestSupport.waitFor(() -> busy.getVisibility() == View.GONE);
        int rows = list.getAdapter().getCount();
        // On a phone the list holds between 1 and 18 blogs; StartRulesTest checks the tablet cap
        // of 24.
        assertTrue("rows " + rows, rows > 0 && rows <= 18);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.name)).getText().toString().endsWith(".tumblr.com"));
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().length() > 0);
    }

    @Test
    public void startupFailureShowsErrorWhoseExitClosesSplash() throws Exception {
        // files/state as a plain file makes the startup cleaning fail
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "state").createNewFile();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The wait returns the newest dialog once the failed start-up has shown one.
        AlertDialog dialog = (AlertDialog) TestSupport.waitFor(() -> ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before finishing is checked; no
        // started activity means MainActivity was never opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
