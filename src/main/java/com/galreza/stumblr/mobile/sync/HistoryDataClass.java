/*
 * Plugs the visited-blog table into the shared two-way sync pass of DataClass. It supplies the
 * settings name, the endpoint, the DAO, and the class that incoming records bind to.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

/**
 * Syncs the visited blogs (HistoryRecord).
 */
public class HistoryDataClass extends DataClass<HistoryRecord> {

    public HistoryDataClass(SyncService service, SharedPreferences settings) {
        super(service, settings);
    }

    @Override
    public String getName() {
        // This name keys the marks sync.history.since and sync.history.local. A new name would
        // restart from since "0" and resend all local changes.
        return "history";
    }

    @Override
    public String getDisplayName() {
        return "History";
    }

    @Override
    protected String getUrl() {
        return Session.serverUrl("http://stumblr.example/r/YOUR_APP_ID//sync-history");
    }

    @Override
    protected SimpleDAO<HistoryRecord> getDao(Context context) {
        return HistoryRecord.getDao(context);
    }

    @Override
    protected Class<HistoryRecord> getType() {
        return HistoryRecord.class;
    }
}
