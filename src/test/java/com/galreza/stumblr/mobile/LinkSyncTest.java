/*
 * Tests account linking and bookmark and history sync through the Sync screen and SyncService
 * under Robolectric. Each test starts signed out with a freshly built Sync activity, and the
 * per-run user name keeps its account apart from those of earlier runs. The link helper fills the
 * form and waits for either the next started activity or an error dialog. syncNow clicks the sync
 * button and returns the log row it added, whose counts assertCounts compares as one string. A
 * second device is simulated on the same emulated device by unlinking, clearing the settings and
 * then registering or restoring another device record.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkSyncTest {

    private Sync screen;
    private SharedPreferences settings;
    /**
     * Suffixed with the nanosecond clock so each run creates an account name the server has not
     * seen before.
     */
    private final String user = "u" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signOut(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Sync.class).setup().get();
        // These are the same "settings" preferences that hold the sync marks; tests clear or edit
        // them to reset a device's sync state.
        settings = screen.getSharedPreferences("settings", 0);
    }

    /** Fills the link form; answers the next screen or the error dialog. */
    private Object link(String pass, String email) throws Exception {
        // A new activity per call keeps the form empty and makes getNextStartedActivity see only
        // what this click starts.
        screen = Robolectric.buildActivity(Sync.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(pass);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.link).performClick();
        return TestSupport.waitFor(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the busy spinner shown while linking maps to
            // null and waiting goes on until a started activity or the real error dialog appears.
            return next != null ? next : dialog instanceof ProgressDialog ? null : dialog;
        });
    }

    @Test
    public void linkFormMakesOrLinksTheAccountAndShowsAWrongPasswordsMessage() throws Exception {
        // With an email the form creates the account; success restarts Sync and toasts the linked
        // message.
        assertEquals(Sync.class.getName(), ((Intent) link("pw", "a@b.c")).getComponent().getClassName());
        assertEquals(screen.getString(R.string.linked), ShadowToast.getTextOfLatestToast());
        long first = Session.getDevice(screen).getId();
        // Linking also schedules an alarm whose pending intent targets SyncService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(screen.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(SyncService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Session.unlink(screen);
        // An empty email links the existing account instead, and the test expects a new device id
        // rather than the first one reused.
        assertTrue(link("pw", "") instanceof Intent);
        assertTrue(Session.getDevice(screen).getId() != first);

        Session.unlink(screen);
        // A wrong password gives an error dialog and leaves the account unlinked.
        AlertDialog error = (AlertDialog) link("bad", "");
        assertEquals("Wrong user name or password", shadowOf(error).getMessage().toString());
        assertFalse(Session.accountLinked(screen));
    }

    private SyncLogRecord syncNow() throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Counts the log rows before the click; the new row is expected right after them, e.g.
        // with 2 old rows it is item 2.
        int rows = SyncLogRecord.getDao(screen).records().size();
        screen.findViewById(R.id.syncnow).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() > rows);
        return (SyncLogRecord) list.getAdapter().getItem(rows);
    }

    /** "status:in adds,updates,deletes/out adds,updates,deletes" */
    private static void assertCounts(String expected, SyncLogRecord log) {
        // Example: one bookmark pushed with status 0 reads "0:0,0,0/1,0,0".
        assertEquals(expected, log.getStatus() + ":" + log.inAdds + "," + log.inUpdates + "," + log.inDeletes
                + "/" + log.outAdds + "," + log.outUpdates + "," + log.outDeletes);
    }

    @Test
    public void bookmarkAndItsDeleteReachASecondDeviceOfTheAccount() throws Exception {
        RegistrationHelper helper = new RegistrationHelper(screen);
        // Creates the account for device A without going through the form.
        helper.create(user, "pw", "a@b.c");
        screen.refresh();
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(screen);
        BookmarkRecord b = new BookmarkRecord();
        b.setName("x.tumblr.com");
        b.setTitle("X");
        dao.save(b);
        // The first sync pushes the bookmark as one outgoing add, after which the stored record
        // carries the guid read next.
        assertCounts("0:0,0,0/1,0,0", syncNow());
        String guid = dao.records().get(0).getGuid();
        DeviceRecord deviceA = Session.getDevice(screen);

        // device B: fresh, linked to the same account
        Session.unlink(screen);
        // Clearing the settings drops the sync marks, so device B starts as if it had never
        // synced.
        settings.edit().clear().commit();
        // Removes the local copy so that B's only bookmark must come from the server.
        dao.delete(b.getLuid(), true);
        helper.register(user, "pw");
        // Registering the same user and password links a second device; its first sync pulls the
        // bookmark as one incoming add with the same title and guid.
        assertCounts("0:1,0,0/0,0,0", syncNow());
        BookmarkRecord got = dao.get("name", "'x.tumblr.com'");
        assertEquals("X", got.getTitle());
        assertEquals(guid, got.getGuid());
        // A plain delete is expected to go out as one outgoing delete, after which no row with
        // that guid remains.
        dao.delete(got.getLuid());
        assertCounts("0:0,0,0/0,0,1", syncNow());
        assertNull(dao.lookup("guid", guid));

        // back to device A, which still holds the bookmark
        Session.unlink(screen);
        // Makes device A's saved record the linked device again.
        Session.save(screen, Session.getObjectMapper(), deviceA);
        // Resets the local id and restores the old guid, so the re-saved row matches the bookmark
        // the server has deleted.
        b.setLuid(0);
        b.setGuid(guid);
        dao.save(b);
        // With the local bookmark mark set to now, the test expects A to receive the delete as one
        // incoming delete, send nothing, and end with no bookmarks.
        settings.edit().clear().putLong("sync.bookmarks.local", System.currentTimeMillis()).commit();
        assertCounts("0:0,0,1/0,0,0", syncNow());
        assertTrue(dao.records().isEmpty());
    }

    @Test
    public void syncRunsOnceAtATimeCountsAndLogsOnlyChangesOrFailures() throws Exception {
        new RegistrationHelper(screen).create(user, "pw", "a@b.c");
        SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(screen);
        SimpleDAO<SyncLogRecord> logs = SyncLogRecord.getDao(screen);
        HistoryRecord h = new HistoryRecord();
        h.setName("h.tumblr.com");
        dao.save(h);
        SyncService service = new SyncService();

        // While the running flag is already set, sync is expected to return without logging
        // anything; the flag is reset right after.
        SyncService.running = true;
        service.sync(screen, settings);
        SyncService.running = false;
        assertTrue(logs.records().isEmpty());

        // The first real sync logs one "History" row for the pushed entry; a second sync with
        // nothing changed adds no row.
        service.sync(screen, settings);
        List<SyncLogRecord> rows = logs.records();
        assertEquals(1, rows.size());
        assertEquals("History", rows.get(0).getDescription());
        assertCounts("0:0,0,0/1,0,0", rows.get(0));
        service.sync(screen, settings);
        assertEquals(1, logs.records().size());

        h = dao.records().get(0);
        h.setTitle("H");
        dao.save(h);
        // Editing the title goes out as one update, logged as row 1.
        service.sync(screen, settings);
        assertCounts("0:0,0,0/0,1,0", logs.records().get(1));
        // Removing the history "since" mark makes the next sync fetch the entry again, counted as
        // one incoming update in row 2.
        settings.edit().remove("sync.history.since").commit();
        service.sync(screen, settings);
        assertCounts("0:0,1,0/0,0,0", logs.records().get(2));

        // A wrong device password makes the sync fail, logged with status 1 and zero counts.
        Session.getDevice(screen).setPassword("bad");
        service.sync(screen, settings);
        assertCounts("1:0,0,0/0,0,0", logs.records().get(3));

        Session.unlink(screen);
        // With the account unlinked, the sync must still leave the running flag cleared.
        service.sync(screen, settings);
        assertFalse(SyncService.running);
    }

    /**
     * Creates a file of kb kilobytes whose modification time lies hoursOld hours in the past.
     */
    private static File file(File dir, String name, int kb, int hoursOld) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // The long literals keep the byte and millisecond products in long arithmetic.
            raf.setLength(kb * 1024L);
        }
        f.setLastModified(System.currentTimeMillis() - hoursOld * 3600000L);
        return f;
    }

    @Test
    public void serviceRunCleansTheCacheOldestFirstRefreshesFollowingAndSyncs() throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        TestSupport.signIn(service);
        // The following file, 48 hours old and holding one blog, is expected to be refreshed by
        // the run to 9 blogs.
        File following = new File(service.getFilesDir(), "following.json");
        JTumblr.instance.toFile(following, new Blog[] { new Blog("vogue", "Vogue") });
        following.setLastModified(System.currentTimeMillis() - 48 * 3600000L);
        File dir = service.getCacheDir();
        // Four cache files totalling 3248 KB, from oldest to newest: old at 73 h, f1 at 48 h, f2
        // at 24 h and f3 fresh.
        File old = file(dir, "old", 2048, 73), f1 = file(dir, "f1", 600, 48);
        File f2 = file(dir, "f2", 300, 24), f3 = file(dir, "f3", 300, 0);
        // With cache.limit 1, the run is expected to delete old, leaving 1200 KB, then f1, leaving
        // 600 KB, and to keep f2 and f3.
        settings.edit().putInt("cache.limit", 1).commit();
        // A linked account plus an unsynced bookmark gives the run's sync something to push; the
        // guid checked at the end shows that it went out.
        new RegistrationHelper(screen).create(user, "pw", "a@b.c");
        BookmarkRecord b = new BookmarkRecord();
        b.setName("y.tumblr.com");
        BookmarkRecord.getDao(screen).save(b);

        // run is called directly and the assertions follow without any waiting, so the test
        // expects cleanup, refresh and sync to be finished when it returns.
        service.run();
        assertFalse(old.exists());
        assertFalse(f1.exists());
        assertTrue(f2.exists() && f3.exists());
        assertEquals(9, JTumblr.instance.parseFile(following, Blog[].class).length);
        assertNotNull(BookmarkRecord.getDao(screen).records().get(0).getGuid());
    }
}
