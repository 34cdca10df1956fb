/*
 * Shows one blog: it takes the blog from Session, fills in the title, an avatar loaded through the
 * thumbnail fetcher, a photo grid and a comment list, then starts background tasks whose results
 * come back through the two addResults overloads. The blog must be placed by open before onCreate
 * runs, since onCreate reads Session.currentBlog and closes the screen if it is null. The avatar
 * job and the comment rows share one image callback. Posted and deleted comments change the list
 * as soon as their task is started, without waiting for it.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.CommentTask;
import com.galreza.stumblr.tasks.CommentsTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PhotosTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One blog (Session.currentBlog): its avatar, its photos page by page and its comments.
 */
public class ViewBlog extends BasicActivity implements View.OnClickListener {

    private MobileBlog blog;
    private PhotoAdapter photos;
    private CommentsAdapter comments;
    /**
     * Built with a Handler bound to the thread that creates the activity, and shared by the avatar
     * job and the comments adapter.
     */
    private Callback<LoadImageJob> imageCallback = new SimpleLoadImageCallback(new Handler());
    /**
     * Passes the blog through the static Session.currentBlog, which onCreate reads; a later call
     * replaces it for any ViewBlog created afterwards.
     */
    public static void open(Context context, MobileBlog blog) {
        Session.currentBlog = blog;
        context.startActivity(new Intent(context, ViewBlog.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewblog);

        blog = Session.currentBlog;
        // With no blog there is nothing to show; returning skips every view setup and task below.
        if (blog == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(blog.getTitle());

        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        LoadImageJob job = new LoadImageJob(this, this, avatar, blog.getAvatarUrl(), imageCallback, 0, 0, true);
        // The fetch is queued only when setFromCache returns true; otherwise the job is never
        // executed.
        if (job.setFromCache())
            Session.photoThumbnailFetcher.execute(job);
        avatar.setOnClickListener(this);

        // 100 dp in pixels: density 2.0 gives 200 px square cells, and the cast truncates, so
        // density 1.33 gives 133.
        int size = (int) (100 * getResources().getDisplayMetrics().density);
        photos = new PhotoAdapter(this, size, size);
        GridView grid = (GridView) findViewById(R.id.photos);
        grid.setAdapter(photos);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoAdapter.showPhoto(ViewBlog.this, photos.getItem(position));
            }
        });
        findViewById(R.id.more).setOnClickListener(this);

        // Starts empty; CommentsTask fills it through addResults.
        comments = new CommentsAdapter(this, imageCallback, R.layout.commentrow, 0, 0,
                new ArrayList<ObjectCommentRecord>());
        ListView list = (ListView) findViewById(R.id.comments);
        list.setAdapter(comments);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ObjectCommentRecord record = comments.getItem(position);
                // Only the signed-in user's own comments can be deleted.
                if (Session.loggedIn(ViewBlog.this)
                        && Session.getUser(ViewBlog.this).getName().equals(record.getName())) {
                    // The delete task is started and the row removed at once, without waiting for
                    // the server.
                    new DeleteCommentTask(ViewBlog.this, record).execute();
                    comments.remove(record);
                    return true;
                }
                // Returning false leaves the long press unhandled for other rows and users.
                return false;
            }
        });
        findViewById(R.id.add).setOnClickListener(this);

        // Runs before any network load, so the visit is recorded even if the loads fail.
        saveHistory();

        // Both lists start with the arguments 0 and 20; later photo pages come from the more
        // button.
        new PhotosTask(this, blog, 0, 20).execute();
        new CommentsTask(this, blog, 0, 20).execute();
    }

    /** Records the visit; a blog seen before (even one deleted from history) has its record saved again. */
    private void saveHistory() {
        try {
            SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(this);
            HistoryRecord record = dao.lookup("name", blog.getName());
            if (record == null) {
                record = new HistoryRecord();
                record.setName(blog.getName());
            }
            // The title is refreshed on every visit, so history shows the latest one.
            record.setTitle(blog.getTitle());
            record.setDeleted(false);
            dao.save(record);
        } catch (Exception e) {
            // A failure is only logged; the screen still opens.
            Log.e(getClass().getName(), "history", e);
        }
    }

    public void addResults(PhotosTask task, List<MobilePhoto> result) {
        photos.addAll(result);
    }

    public void addResults(CommentsTask task, ArrayList<ObjectCommentRecord> result) {
        // A null result from the task is skipped.
        if (result != null) {
            comments.addAll(result);
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.avatar) {
            new PrepareRemixTask(this, blog).execute();
        } else if (id == R.id.more) {
            Bundle args = new Bundle();
            args.putString("blogname", blog.getName());
            // The next page is one past photos.page: at page 2 this asks for page 3 of 20 items,
            // with the blog's name in the arguments.
            new PhotoFetcher(this, photos.nextPages(view), 1, args, photos.page + 1, 20).execute();
        } else if (id == R.id.add) {
            EditText text = (EditText) findViewById(R.id.comment);
            String comment = text.getText().toString().trim();
            // Blank or whitespace-only text sends nothing.
            if (comment.length() == 0) {
                return;
            }
            ObjectCommentRecord record = new ObjectCommentRecord();
            record.setName(Session.loggedIn(this) ? Session.getUser(this).getName() : "anonymous");
            record.setComment(comment);
            // The device's country code (for example "US") is stored in the email field.
            record.setEmailAddress(Locale.getDefault().getCountry());
            record.setCreated(System.currentTimeMillis());
            record.setOid(blog.getName());
            record.setStatus(0);
            new CommentTask(this, record).execute();
            // Shown at the top right away, before the task finishes.
            comments.insert(record, 0);
            // Clearing the box keeps a second tap from sending the same comment again.
            text.setText("");
        }
    }
}
