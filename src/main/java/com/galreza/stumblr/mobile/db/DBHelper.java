package com.galreza.stumblr.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: bookmarks, history, likes and the sync log. Every table has the
 * sync columns _id (the record's luid), guid (given by the backend), modified and deleted.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stumblr.db";

    private static final int DATABASE_VERSION = 1;

    private static final String SYNC_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, "
            + "modified INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0";

    private static DBHelper instance;

    private final Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** One helper per application, opened on the application context. */
    public static synchronized DBHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DBHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] { BookmarkRecord.TABLE, HistoryRecord.TABLE, LikeRecord.TABLE }) {
            db.execSQL("CREATE TABLE " + table + " (" + SYNC_COLUMNS + ", name TEXT, title TEXT)");
        }
        db.execSQL("CREATE TABLE " + SyncLogRecord.TABLE + " (" + SYNC_COLUMNS
                + ", created INTEGER, description TEXT, status INTEGER, inadds INTEGER, indeletes INTEGER,"
                + " inupdates INTEGER, outadds INTEGER, outdeletes INTEGER, outupdates INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
