/*
 * Shows the photos the user liked in a grid of 100 dp thumbnails. LikesTask loads the first page
 * into the adapter through addResults, and each tap on the more button asks PhotoFetcher for the
 * page after photos.page. A tapped thumbnail opens through PhotoAdapter.showPhoto.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.tasks.LikesTask;
import com.galreza.stumblr.tasks.PhotoFetcher;

import java.util.List;

/**
 * The photos the user liked, a page at a time.
 */
public class ViewLikes extends BasicActivity implements View.OnClickListener {

    /**
     * Used for the first load and for every later page.
     */
    private static final int PAGE_SIZE = 20;

    private PhotoAdapter photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewlikes);

        int size = (int) (100 * getResources().getDisplayMetrics().density);
        photos = new PhotoAdapter(this, size, size);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(photos);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoAdapter.showPhoto(ViewLikes.this, photos.getItem(position));
            }
        });
        findViewById(R.id.more).setOnClickListener(this);

        new LikesTask(this, 0, PAGE_SIZE).execute();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.more) {
            // Asks for the page one past photos.page; unlike the blog screen, no arguments bundle
            // is passed.
            new PhotoFetcher(this, photos.nextPages(view), 2, null, photos.page + 1, PAGE_SIZE).execute();
        }
    }

    public void addResults(LikesTask task, List<MobilePhoto> list) {
        // A null list from the task adds nothing.
        if (list != null) {
            photos.addAll(list);
        }
    }
}
