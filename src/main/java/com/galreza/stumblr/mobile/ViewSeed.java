/*
 * Shows the blogs of one seed. The optional "title" extra becomes the screen title, then
 * ViewSeedTask is started with the "guid" extra and its results are appended on the UI thread.
 * Tapping a row opens that blog through ViewBlog.open.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.ViewSeedTask;
import com.galreza.stumblr.view.util.PageList;

/**
 * The blogs of one seed (intent extra "guid"); a blog opens ViewBlog.
 */
public class ViewSeed extends BasicActivity {

    private BookmarkListAdapter blogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewseed);

        String title = getIntent().getStringExtra("title");
        // Without a title extra the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }

        blogs = new BookmarkListAdapter(this, new SimpleLoadImageCallback(new Handler()));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(blogs);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewBlog.open(ViewSeed.this, blogs.getItem(position));
            }
        });

        // The guid is passed as it is, null if the extra is missing.
        new ViewSeedTask(this, getIntent().getStringExtra("guid")).execute();
    }

    /** Called from the task's background thread. */
    public void addResults(ViewSeedTask task, final PageList<MobileBlog> list) {
        // The adapter must be changed on the UI thread; list is final so the Runnable can read it.
        runOnUiThread(new Runnable() {
            public void run() {
                blogs.addAll(list);
            }
        });
    }
}
