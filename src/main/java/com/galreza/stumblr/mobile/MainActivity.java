package com.galreza.stumblr.mobile;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SearchTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.TodayTask;

/**
 * Home screen: today's blogs (or search results) in a list, the signed-in user's name and avatar,
 * and a menu to the other screens.
 */
public class MainActivity extends BasicActivity implements View.OnClickListener {

    /** Shows loaded images: the list's avatars and the user's avatar in R.id.mainicon. */
    public Callback<LoadImageJob> imageCallback = new SimpleLoadImageCallback(new Handler());

    private BookmarkListAdapter adapter;

    /** The task whose results the list shows; results of an earlier one are dropped. */
    private TodayTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        adapter = new BookmarkListAdapter(this, imageCallback);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewBlog.open(MainActivity.this, adapter.getItem(position));
            }
        });
        findViewById(R.id.apptitle).setOnClickListener(this);

        if (Session.showIntro) {
            Session.showIntro = false;
            Session.introShown(this);
            new AlertDialog.Builder(this).setTitle(Session.introTitle)
                    .setMessage("Browse fashion blogs, save their photos and remix them.")
                    .setPositiveButton(android.R.string.ok, null).show();
        }

        if (Session.showDashboard && Session.loggedIn(this)) {
            Session.showDashboard = false;
            startActivity(new Intent(this, Tumblr.class));
        }

        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            load(intent);
        }
    }

    /** Runs a search for a search request, otherwise the today list. */
    private void load(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            clear();
            task = new SearchTask(this, intent.getStringExtra(SearchManager.QUERY));
        } else {
            task = new TodayTask(this);
        }
        task.execute();
    }

    /** Called on the task's background thread. */
    public void addResult(final TodayTask from, final MobileBlog blog) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (from == task) {
                    adapter.add(blog);
                }
            }
        });
    }

    public void clear() {
        adapter.clear();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.apptitle && Session.loggedIn(this)) {
            startActivity(new Intent(this, Tumblr.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean signedIn = Session.loggedIn(this);
        menu.findItem(R.id.menu_account).setVisible(signedIn);
        menu.findItem(R.id.menu_likes).setVisible(signedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_seeds) {
            startActivity(new Intent(this, Seeds.class));
        } else if (id == R.id.menu_account) {
            startActivity(new Intent(this, Tumblr.class));
        } else if (id == R.id.menu_likes) {
            startActivity(new Intent(this, ViewLikes.class));
        } else if (id == R.id.menu_saved) {
            startActivity(new Intent(this, SavedPhotos.class));
        } else if (id == R.id.menu_sync) {
            startActivity(new Intent(this, Sync.class));
        } else if (id == R.id.menu_publish) {
            startActivity(new Intent(this, Publish.class));
        } else if (id == R.id.menu_search) {
            onSearchRequested();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
