/*
 * Plugs the bookmark table into the shared two-way sync pass of DataClass. It supplies the
 * settings name, the endpoint, the DAO, and the record class that incoming JSON records are bound
 * to.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

/**
 * Syncs the bookmarked blogs (BookmarkRecord).
 */
public class BookmarksDataClass extends DataClass<BookmarkRecord> {

    public BookmarksDataClass(SyncService service, SharedPreferences settings) {
        super(service, settings);
    }

    @Override
    public String getName() {
        // This name keys the marks sync.bookmarks.since and sync.bookmarks.local. Renaming it
        // strands them, so the next pass sends since "0" and every local change again.
        return "bookmarks";
    }

    @Override
    public String getDisplayName() {
        return "Bookmarks";
    }

    @Override
    protected String getUrl() {
        return Session.serverUrl("http://stumblr.example/r/YOUR_APP_ID//sync-bookmarks");
    }

    @Override
    protected SimpleDAO<BookmarkRecord> getDao(Context context) {
        return BookmarkRecord.getDao(context);
    }

    @Override
    protected Class<BookmarkRecord> getType() {
        return BookmarkRecord.class;
    }
}
