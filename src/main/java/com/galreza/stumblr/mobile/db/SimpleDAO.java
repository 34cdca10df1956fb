package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one table of records. Live rows are those not marked deleted; a soft delete
 * keeps the row, marked, until a sync has passed it on.
 */
public class SimpleDAO<T extends SyncRecord> {

    private final Context context;

    private final String table;

    private final Class<T> type;

    public SimpleDAO(Context context, String table, Class<T> type) {
        this.context = context;
        this.table = table;
        this.type = type;
    }

    private SQLiteDatabase getDatabase() {
        return DBHelper.getInstance(context).getWritableDatabase();
    }

    /** Inserts a new record (luid 0) or updates the row of its luid; either way sets modified. */
    public void save(T record) {
        record.setModified(System.currentTimeMillis());
        ContentValues values = record.toContentValues();
        if (record.getLuid() > 0) {
            getDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(record.getLuid()) });
        } else {
            record.setLuid(getDatabase().insertOrThrow(table, null, values));
        }
    }

    /**
     * The first live row where column equals value. The value is given as SQL (a quoted literal,
     * e.g. "\"gq.tumblr.com\""), as the callers hand it.
     */
    public T get(String column, String value) {
        return first(getDatabase().query(table, null, column + " = " + value + " AND deleted = 0",
                null, null, null, null, "1"));
    }

    /** The first row, deleted or not but live rows first, where column equals value (given as a parameter). */
    public T lookup(String column, String value) {
        return first(getDatabase().query(table, null, column + " = ?", new String[] { value },
                null, null, "deleted", "1"));
    }

    /** The live rows in the given order (an SQL ORDER BY, e.g. "modified desc"); the caller closes it. */
    public Cursor find(String orderBy) {
        return getDatabase().query(table, null, "deleted = 0", null, null, null, orderBy);
    }

    /** Soft delete: the row is kept, marked deleted, so a sync passes the delete on. */
    public void delete(long luid) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("modified", System.currentTimeMillis());
        getDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(luid) });
    }

    /** With hard true the row is removed at once; otherwise a soft delete. */
    public void delete(long luid, boolean hard) {
        if (hard) {
            getDatabase().delete(table, "_id = ?", new String[] { String.valueOf(luid) });
        } else {
            delete(luid);
        }
    }

    /** The live rows, oldest first. */
    public List<T> records() {
        return list(find("_id asc"));
    }

    /** The rows a sync sends: never sent (no guid) or modified after since, deleted ones too. */
    public List<T> changes(long since) {
        return list(getDatabase().query(table, null, "guid IS NULL OR modified > ?",
                new String[] { String.valueOf(since) }, null, null, "_id asc"));
    }

    private T first(Cursor c) {
        List<T> list = list(c);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> list(Cursor c) {
        List<T> result = new ArrayList<T>();
        try {
            while (c.moveToNext()) {
                T record = type.newInstance();
                record.load(c);
                result.add(record);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return result;
    }
}
