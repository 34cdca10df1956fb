package com.galreza.stumblr.mobile.db;

import android.content.Context;

/**
 * A visited blog: name and title, saved again on each visit (column modified orders them).
 */
public class HistoryRecord extends BlogRecord {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "history";

    public static SimpleDAO<HistoryRecord> getDao(Context context) {
        return new SimpleDAO<HistoryRecord>(context, TABLE, HistoryRecord.class);
    }
}
