/*
 * Stores one sync pass's counts, status, description and time as a row of the synclog table. load
 * and toContentValues map each field to its own column, on top of the base sync columns. A sync
 * pass sets the six counters directly as public fields, and getDao returns this table's SimpleDAO.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * The outcome of one sync pass: what came in and went out, a description (the pass's display
 * name), a status (0 = ok, otherwise failed) and when it ran (column created, ms).
 */
public class SyncLogRecord extends SyncRecord {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "synclog";

    /**
     * The counts of records received (in) and sent (out), each split into adds, deletes and
     * updates; they are stored in lower-case columns such as inadds.
     */
    public int inAdds;
    public int inDeletes;
    public int inUpdates;
    public int outAdds;
    public int outDeletes;
    public int outUpdates;

    /**
     * Set when the object is built; load then overwrites it with the stored value, so a record
     * read back keeps its run time, not its load time.
     */
    private long created = System.currentTimeMillis();

    private String description;

    /**
     * Defaults to 0, which means ok, so a log whose status is never set reports success.
     */
    private int status;

    public static SimpleDAO<SyncLogRecord> getDao(Context context) {
        return new SimpleDAO<SyncLogRecord>(context, TABLE, SyncLogRecord.class);
    }

    @Override
    public void load(Cursor c) {
        // The base sync fields are read first, from the same cursor row.
        super.load(c);
        created = c.getLong(c.getColumnIndexOrThrow("created"));
        description = c.getString(c.getColumnIndexOrThrow("description"));
        status = c.getInt(c.getColumnIndexOrThrow("status"));
        inAdds = c.getInt(c.getColumnIndexOrThrow("inadds"));
        inDeletes = c.getInt(c.getColumnIndexOrThrow("indeletes"));
        inUpdates = c.getInt(c.getColumnIndexOrThrow("inupdates"));
        outAdds = c.getInt(c.getColumnIndexOrThrow("outadds"));
        outDeletes = c.getInt(c.getColumnIndexOrThrow("outdeletes"));
        outUpdates = c.getInt(c.getColumnIndexOrThrow("outupdates"));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the base values, which leave out _id, so an insert gets a new row id.
        ContentValues values = super.toContentValues();
        values.put("created", created);
        values.put("description", description);
        values.put("status", status);
        values.put("inadds", inAdds);
        values.put("indeletes", inDeletes);
        values.put("inupdates", inUpdates);
        values.put("outadds", outAdds);
        values.put("outdeletes", outDeletes);
        values.put("outupdates", outUpdates);
        return values;
    }

    public long getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
