package com.galreza.stumblr.mobile.db;

import android.content.Context;

/**
 * A post the signed-in user liked: name is the post URL, title the blog name (see LikesDataClass).
 */
public class LikeRecord extends BlogRecord {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "likes";

    public static SimpleDAO<LikeRecord> getDao(Context context) {
        return new SimpleDAO<LikeRecord>(context, TABLE, LikeRecord.class);
    }
}
