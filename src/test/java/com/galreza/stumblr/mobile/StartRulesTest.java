/*
 * Checks the rules the app's start-up and lists depend on, inside Robolectric's in-process
 * Android: StartupTask seeding bookmarks, the history trim run when a Splash starts, the contents
 * of MainActivity's today list, and the save, get, find and delete calls of SimpleDAO. The helpers
 * share the application context and the database from DBHelper.getInstance, so a row written in
 * one step is read back by the next. The startup helper waits for the Splash to start its next
 * activity, and only after that do the tests read the database.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.BlogRecord;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DBHelper;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.StartupTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start rests on: StartupTask's seeding and history trim, the today list, SimpleDAO. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Robolectric's application, used for the DAOs, DBHelper and settings so every step of a test
     * reads and writes the same database and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test; because it signs out, a test that needs a user calls
     * TestSupport.signIn itself, as the bookmarks-first today test does.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signOut(app);
    }

    /**
     * With run false it only waits for the start-up the activity began itself; with run true it
     * first launches another StartupTask on the same activity. Robolectric's
     * getNextStartedActivity removes the intent it returns, so each call waits for a fresh start
     * rather than returning an earlier one.
     */
    private static Activity startup(Activity activity, boolean run) throws Exception {
        if (run) {
            new StartupTask(activity).execute();
        }
        TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    /**
     * Name and title both get the given text; the record itself is returned so callers can pass
     * its luid to delete or compare it after a later save.
     */
    private static <T extends BlogRecord> T save(SimpleDAO<T> dao, T record, String name) {
        record.setName(name);
        record.setTitle(name);
        dao.save(record);
        return record;
    }

    /**
     * Each row becomes its name followed by the deleted column as an int, so a live
     * "gq.tumblr.com" reads "gq.tumblr.com0" and a soft-deleted "a" reads "a1"; the cursor is
     * closed once read, and a missing column throws.
     */
    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")) + c.getInt(c.getColumnIndexOrThrow("deleted")));
        }
        c.close();
        return names;
    }

    /** Every row of the table, deleted or not, as name + deleted flag. */
    private String raw(String table) {
        // Goes around the DAO so soft-deleted rows show too, and ORDER BY name keeps the output
        // stable for string comparison.
        return names(DBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " ORDER BY name", null)).toString();
    }

    @Test
    public void bookmarksSeededOnceAndNotDuplicatedOnRerun() throws Exception {
        // run is false because building the Splash already runs its start-up, which seeds the 14
        // bookmarks counted next.
        Activity splash = startup(Robolectric.buildActivity(Splash.class).setup().get(), false);
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(app);
        assertEquals(14, dao.records().size());
        // delete with true removes the row outright, as
        // daoSoftDeleteKeepsRowMarkedHardDeleteRemovesIt shows; the rerun that follows, without
        // the initbookmarks flag, does not bring gq back.
        dao.delete(dao.get("name", "\"gq.tumblr.com\"").getLuid(), true);
        startup(splash, true);
        assertNull(dao.get("name", "\"gq.tumblr.com\""));

        // Turning initbookmarks on makes the next run seed again: gq returns as a live row ending
        // in 0, while the other 13 are not added a second time, so both the distinct count and the
        // total stay 14.
        Session.getSettings(app).edit().putBoolean("initbookmarks", true).commit();
        startup(splash, true);
        List<String> names = names(dao.find("name"));
        assertTrue(names.contains("gq.tumblr.com0"));
        assertEquals(14, new HashSet<String>(names).size());
        assertEquals(14, names.size());
    }

    @Test
    public void historyTrimmedOldestFirstHardWithoutGuidSoftWithGuid() throws Exception {
        // Each row is name, modified, guid. With maxrows 3 the two oldest of five go: b (modified
        // 1) and d (modified 2). b has guid g1, so it stays marked deleted; d has none, so it is
        // removed. Read back by name that gives a0, b1, c0, e0.
        String[][] rows = { { "a", "5", null }, { "b", "1", "g1" }, { "c", "4", null }, { "d", "2", null }, { "e", "3", "g2" } };
        for (String[] row : rows) {
            DBHelper.getInstance(app).getWritableDatabase()
                    .execSQL("INSERT INTO history (name, modified, guid) VALUES (?, ?, ?)", row);
        }
        // Committed before the Splash is built, so its start-up trims against a limit of 3.
        Session.getSettings(app).edit().putInt("history.maxrows", 3).commit();
        startup(Robolectric.buildActivity(Splash.class).setup().get(), false);
        assertEquals("[a0, b1, c0, e0]", raw("history"));
    }

    /** MainActivity's today list, checked to hold no blog twice. */
    private List<String> today() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View busy = main.findViewById(R.id.busy);
        // The busy view turns GONE when loading ends, so the adapter is read only after that.
        TestSupport.waitFor(() -> busy.getVisibility() == View.GONE);
        ListAdapter adapter = ((ListView) main.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MobileBlog) adapter.getItem(i)).getName());
        }
        assertEquals(names.size(), new HashSet<String>(names).size());
        return names;
    }

    @Test
    public void todayListsBookmarksFirstOnceEachAtMostMaxBlogs() throws Exception {
        TestSupport.signIn(app);
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(app);
        // elle is also a followed blog, which comes by its short name
        for (String name : new String[] { "a.tumblr.com", "elle.tumblr.com", "b.tumblr.com", "a.tumblr.com" }) {
            // a.tumblr.com is saved twice, so the four saves name only three distinct blogs.
            save(dao, new BookmarkRecord(), name);
        }
        // Bookmarks are listed and the list is capped at 6; the three distinct bookmarks take the
        // first three places in any order (compared as a set), elle appears once despite also
        // being followed, and other blogs fill the remaining three.
        Session.getSettings(app).edit().putBoolean("today.listbookmarks", true).putInt("today.maxblogs", 6).commit();
        List<String> names = today();
        assertEquals(6, names.size());
        assertEquals(new HashSet<String>(Arrays.asList("a.tumblr.com", "b.tumblr.com", "elle.tumblr.com")),
                new HashSet<String>(names.subList(0, 3)));
    }

    @Test
    public void todayListRaisedToTwentyFourOnTablet() throws Exception {
        // Session.isTablet is static, so it is reset in finally to keep a failing assertion from
        // leaving it set; the expected range, more than 18 and at most 24, sits above the phone
        // cap of 18 checked in StartTest.
        Session.isTablet = true;
        try {
            int rows = today().size();
            assertTrue("rows " + rows, rows > 18 && rows <= 24);
        } finally {
            Session.isTablet = false;
        }
    }

    @Test
    public void daoSavesInsertsAndUpdatesGetsByGivenSqlFindsInOrder() {
        SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(app);
        // b is saved first and a second, so records().get(0) is b below.
        save(dao, new HistoryRecord(), "b");
        HistoryRecord a = save(dao, new HistoryRecord(), "a");
        a.setTitle("A");
        // Saving a again after changing its title updates its row instead of inserting: the
        // fetched luid matches, the title is "A", and the count stays 2.
        dao.save(a);
        // The value is passed as SQL text with its own double quotes, and get gives null when no
        // row matches, as the "z" lookup shows.
        HistoryRecord got = dao.get("name", "\"a\"");
        assertEquals(a.getLuid(), got.getLuid());
        assertEquals("A", got.getTitle());
        assertNull(dao.get("name", "\"z\""));
        assertEquals("b", dao.records().get(0).getName());
        assertEquals(2, dao.records().size());
        // find takes an ordering clause; "name asc" returns a then b, both live.
        assertEquals(Arrays.asList("a0", "b0"), names(dao.find("name asc")));
    }

    @Test
    public void daoSoftDeleteKeepsRowMarkedHardDeleteRemovesIt() {
        SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(app);
        // delete without a flag acts like delete with false: a and c remain with deleted 1 while b
        // is gone, and records() and get skip the marked rows.
        dao.delete(save(dao, new HistoryRecord(), "a").getLuid());
        dao.delete(save(dao, new HistoryRecord(), "b").getLuid(), true);
        dao.delete(save(dao, new HistoryRecord(), "c").getLuid(), false);
        assertTrue(dao.records().isEmpty());
        assertNull(dao.get("name", "\"a\""));
        assertEquals("[a1, c1]", raw("history"));
    }
}
