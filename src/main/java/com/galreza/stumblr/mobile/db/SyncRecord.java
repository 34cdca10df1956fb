package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Base of the records kept in the database: luid (the local row id, column _id), guid (the
 * backend's id, null until a sync has sent the record), modified (ms) and deleted (a soft delete
 * kept until a sync passes it on).
 */
public abstract class SyncRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long luid;

    private String guid;

    private long modified;

    private boolean deleted;

    /** Reads the current row of the cursor. */
    public void load(Cursor c) {
        luid = c.getLong(c.getColumnIndexOrThrow("_id"));
        guid = c.getString(c.getColumnIndexOrThrow("guid"));
        modified = c.getLong(c.getColumnIndexOrThrow("modified"));
        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0;
    }

    /** The columns to write, all but _id. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("modified", modified);
        values.put("deleted", deleted ? 1 : 0);
        return values;
    }

    public long getLuid() {
        return luid;
    }

    public void setLuid(long luid) {
        this.luid = luid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
