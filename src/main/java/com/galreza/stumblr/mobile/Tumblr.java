package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.DashboardCommentsTask;
import com.galreza.stumblr.tasks.DashboardTask;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.UserFollowerTask;
import com.galreza.stumblr.tasks.UserFollowingTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's screen: dashboard photos, blogs followed, followers, the own blog's
 * comments and log out. Buttons along the top switch which part shows.
 */
public class Tumblr extends BasicActivity implements View.OnClickListener {

    private static final int PAGE_SIZE = 20;

    private PhotoAdapter photos;
    private FollowingAdapter following;
    private FollowAdapter followers;
    private CommentsAdapter comments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tumblr);

        User user = Session.getUser(this);
        if (user == null) {
            finish();
            return;
        }

        int size = (int) (100 * getResources().getDisplayMetrics().density);
        photos = new PhotoAdapter(this, size, size);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(photos);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoAdapter.showPhoto(Tumblr.this, photos.getItem(position));
            }
        });

        following = new FollowingAdapter(this, R.layout.followrow, new ArrayList<MobileBlog>());
        ListView followingList = (ListView) findViewById(R.id.following);
        followingList.setAdapter(following);
        followingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewBlog.open(Tumblr.this, following.getItem(position));
            }
        });

        followers = new FollowAdapter(this, new SimpleLoadImageCallback(new Handler()), R.layout.followrow,
                new ArrayList<MobileBlog>());
        ListView followersList = (ListView) findViewById(R.id.followers);
        followersList.setAdapter(followers);
        followersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewBlog.open(Tumblr.this, followers.getItem(position));
            }
        });

        comments = new CommentsAdapter(this, new SimpleLoadImageCallback(new Handler()), R.layout.commentrow, 0, 0,
                new ArrayList<ObjectCommentRecord>());
        ((ListView) findViewById(R.id.comments)).setAdapter(comments);

        findViewById(R.id.showdashboard).setOnClickListener(this);
        findViewById(R.id.showfollowing).setOnClickListener(this);
        findViewById(R.id.showfollowers).setOnClickListener(this);
        findViewById(R.id.showcomments).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        show(R.id.dashboard);

        Blog blog = new Blog();
        blog.setName(user.getName());

        new DashboardTask(this, 0, PAGE_SIZE).execute();
        new UserFollowingTask(this, 0, PAGE_SIZE).execute();
        new UserFollowerTask(this, 0, PAGE_SIZE).execute();
        new DashboardCommentsTask(this, blog, 0, PAGE_SIZE).execute();
    }

    /** Shows one of the four parts and hides the others. */
    private void show(int part) {
        int[] parts = {R.id.dashboard, R.id.following, R.id.followers, R.id.comments};
        for (int id : parts) {
            findViewById(id).setVisibility(id == part ? View.VISIBLE : View.GONE);
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.showdashboard) {
            show(R.id.dashboard);
        } else if (id == R.id.showfollowing) {
            show(R.id.following);
        } else if (id == R.id.showfollowers) {
            show(R.id.followers);
        } else if (id == R.id.showcomments) {
            show(R.id.comments);
        } else if (id == R.id.more) {
            new PhotoFetcher(this, photos.nextPages(view), 3, null, photos.page + 1, PAGE_SIZE).execute();
        } else if (id == R.id.logout) {
            Session.logout(this);
            finish();
        }
    }

    public void addResults(DashboardTask task, List<MobilePhoto> list) {
        ((TextView) findViewById(R.id.footer)).setText(task.getFooter());
        if (list != null) {
            photos.addAll(list);
        }
    }

    public void addResults(DashboardCommentsTask task, ArrayList<ObjectCommentRecord> list) {
        if (list != null) {
            comments.addAll(list);
        }
    }

    public void addResults(UserFollowingTask task, List<MobileBlog> list) {
        if (list != null) {
            following.addAll(list);
        }
    }

    public void addResults(UserFollowerTask task, List<MobileBlog> list) {
        if (list != null) {
            followers.addAll(list);
        }
    }
}
