package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.mobile.db.LikeRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

/**
 * Syncs the signed-in user's likes (LikeRecord), run only when the "sync.likes" setting is on.
 * The app keeps no likes of its own, so this reads the latest page of the user's Tumblr likes,
 * records each post not yet recorded (name: the post URL, title: the blog name) and passes them
 * through the same two-way mechanism as history and bookmarks, so the linked account holds them.
 */
public class LikesDataClass extends DataClass<LikeRecord> {

    public LikesDataClass(SyncService service, SharedPreferences settings) {
        super(service, settings);
    }

    @Override
    public String getName() {
        return "likes";
    }

    @Override
    public String getDisplayName() {
        return "Likes";
    }

    @Override
    protected String getUrl() {
        return Session.serverUrl("http://stumblr.example/r/YOUR_APP_ID//sync-likes");
    }

    @Override
    protected SimpleDAO<LikeRecord> getDao(Context context) {
        return LikeRecord.getDao(context);
    }

    @Override
    protected Class<LikeRecord> getType() {
        return LikeRecord.class;
    }

    @Override
    protected void prepare(Context context, SimpleDAO<LikeRecord> dao) throws Exception {
        if (!Session.loggedIn(context)) {
            return;
        }
        Post[] posts = JTumblr.instance.getLikes(Session.getUser(context), 0, 20);
        if (posts == null) {
            return;
        }
        for (Post post : posts) {
            String url = String.valueOf(post.getPost_url());
            if (dao.lookup("name", url) == null) {
                LikeRecord like = new LikeRecord();
                like.setName(url);
                like.setTitle(post.getBlog_name());
                dao.save(like);
            }
        }
    }
}
