/*
 * Adds name and title to the base sync columns. load reads them after super.load has read the sync
 * fields, and toContentValues adds them to the values the base class built. The subclasses shown
 * add only a table name and a DAO factory.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A synced record naming a blog (or a post): name and title.
 */
public abstract class BlogRecord extends SyncRecord {

    private static final long serialVersionUID = 1L;

    private String name;

    private String title;

    @Override
    public void load(Cursor c) {
        super.load(c);
        // getColumnIndexOrThrow throws if the table lacks the column; the bookmarks, history and
        // likes tables all have it.
        name = c.getString(c.getColumnIndexOrThrow("name"));
        title = c.getString(c.getColumnIndexOrThrow("title"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("name", name);
        values.put("title", title);
        return values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
