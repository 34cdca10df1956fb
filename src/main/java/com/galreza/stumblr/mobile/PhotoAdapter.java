package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.view.util.SetImage;

/**
 * Grid of photos (ViewBlog, Tumblr dashboard, ViewLikes). Each cell loads its picture through a
 * GetPhotoJob on Session.thumbnailFetcher.
 */
public class PhotoAdapter extends ArrayAdapter<MobilePhoto> implements Callback<GetPhotoJob> {

    private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private BasicActivity context = null;
    private Handler handler = new Handler();
    private int width = 0;
    private int height = 0;

    public PhotoAdapter(BasicActivity context, int width, int height) {
        super(context, R.layout.photocell);
        this.context = context;
        this.width = width;
        this.height = height;
    }

    /** The last page shown; the next page asked for is page + 1. */
    public int page = 0;

    /**
     * Adds the next pages a PhotoFetcher brings; the more button hides once a page brings no
     * photos and no sign of more.
     */
    public Callback<PhotoFetcher> nextPages(final View more) {
        return new Callback<PhotoFetcher>() {
            public void started(PhotoFetcher fetcher) {
                context.setBackgroundActivity(true);
                more.setEnabled(false);
            }

            public void finished(PhotoFetcher fetcher) {
                failed(fetcher);
                page = fetcher.getPageNumber();
                if (fetcher.getPhotos() != null && !fetcher.getPhotos().isEmpty()) {
                    addAll(fetcher.getPhotos());
                } else if (!fetcher.moreData()) {
                    more.setVisibility(View.GONE);
                }
            }

            public void failed(PhotoFetcher fetcher) {
                context.setBackgroundActivity(false);
                more.setEnabled(true);
            }
        };
    }

    /**
     * Opens ViewPhoto on the photo.
     */
    public static void showPhoto(BasicActivity activity, MobilePhoto photo) {
        Session.currentPhoto = photo;
        activity.startActivity(new Intent(activity, ViewPhoto.class));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = layoutInflator.inflate(R.layout.photocell, null);

        MobilePhoto photo = getItem(position);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // A cell already showing this photo is left alone.
        if (photo != null && !photo.getOriginalUrl().equals(imageView.getTag())) {
            GetPhotoJob job = new GetPhotoJob(context, imageView, photo, handler, this, width, height);
            if (job.setFromCacheRecycle())
                Session.thumbnailFetcher.execute(job);
        }
        return view;
    }

    @Override
    public void started(GetPhotoJob job) {
    }

    @Override
    public void finished(GetPhotoJob job) {
        if (job.tagsMatch()) {
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
        }
    }

    @Override
    public void failed(GetPhotoJob job) {
    }
}
