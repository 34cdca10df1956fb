package com.galreza.stumblr.mobile.db;

import android.content.Context;

/**
 * A bookmarked blog: name (e.g. gq.tumblr.com) and title. Also the JSON of a published seed's list.
 */
public class BookmarkRecord extends BlogRecord {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "bookmarks";

    public static SimpleDAO<BookmarkRecord> getDao(Context context) {
        return new SimpleDAO<BookmarkRecord>(context, TABLE, BookmarkRecord.class);
    }
}
