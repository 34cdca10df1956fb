/*
 * Shows one photo taken from Session.currentPhoto. PreviewImageTask loads the preview into a cache
 * file named by the photo's safe name, and share and edit reuse that file. The rebloggers list can
 * be filled by PreviewImageTask and, for a GIF, by GifRTask, each through its own addResults
 * overload. The menu hides like and reblog unless the user is signed in and the photo has a post,
 * which is why the reblog branch reads the post without a null check.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GifRTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.PrepareForEditTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.PreviewImageTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.io.File;
import java.util.List;

/**
 * One photo (Session.currentPhoto): its preview, the blogs that reblogged it, and a menu to save,
 * like, reblog, share or remix it. A tap on the loaded preview opens the editor.
 */
public class ViewPhoto extends BasicActivity implements View.OnClickListener {

    private MobilePhoto photo;
    /**
     * Kept so that share and edit can reach its cacheFile.
     */
    private PreviewImageTask previewTask;
    private BookmarkListAdapter rebloggers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto);

        photo = Session.currentPhoto;
        if (photo == null) {
            finish();
            return;
        }

        // A row opens that blog through ViewBlog.open, which replaces Session.currentBlog.
        rebloggers = new BookmarkListAdapter(this, new SimpleLoadImageCallback(new Handler()));
        ListView list = (ListView) findViewById(R.id.rebloggers);
        list.setAdapter(rebloggers);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewBlog.open(ViewPhoto.this, rebloggers.getItem(position));
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.preview);
        // The file sits in the app's cache directory under the photo's safe name, so the same
        // photo always maps to the same file.
        previewTask = new PreviewImageTask(this, imageView, photo, new File(getCacheDir(), photo.getSafeName()));
        previewTask.execute();
        // Only GIFs start the second rebloggers lookup.
        if (photo.isGif()) {
            new GifRTask(this, photo).execute();
        }
    }

    public void addResults(GifRTask task, List<MobileBlog> blogs) {
        showRebloggers(blogs);
    }

    public void addResults(PreviewImageTask task, List<MobileBlog> blogs) {
        showRebloggers(blogs);
    }

    /** Both tasks may answer for the same post, so the list is replaced. */
    private void showRebloggers(List<MobileBlog> blogs) {
        rebloggers.clear();
        rebloggers.addAll(blogs);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.preview) {
            // The editor gets the preview task's cache file, so it works on the image already
            // loaded.
            new PrepareForEditTask(this, photo, previewTask.cacheFile).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewphoto, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Worked out each time the menu is shown, so signing in or out is taken into account.
        boolean canPost = Session.loggedIn(this) && photo.getPost() != null;
        menu.findItem(R.id.menu_like).setVisible(canPost);
        menu.findItem(R.id.menu_reblog).setVisible(canPost);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // May be null; only the save branch handles that case.
        Post post = photo.getPost();
        if (id == R.id.menu_save) {
            // The post's own blog; the current blog's title when the photo has no post.
            String title = post != null ? post.getBlog_name()
                    : (Session.currentBlog == null ? null : Session.currentBlog.getTitle());
            // The title is null when there is neither a post nor a current blog.
            Session.download(this, title, photo);
        } else if (id == R.id.menu_like) {
            new LikeTask(this, photo).execute();
        } else if (id == R.id.menu_reblog) {
            // The post id is passed as a string, together with the post's reblog key.
            ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, false);
            task.setFinish(false);
            task.execute();
        } else if (id == R.id.menu_share) {
            // Shares the same cached preview file.
            new ShareTask(this, previewTask.cacheFile).execute();
        } else if (id == R.id.menu_remix) {
            new PrepareRemixTask(this, photo).execute();
        } else {
            // Items not handled here go to the superclass; returning true marks the item as
            // handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
