/*
 * Fills rows of a caller-chosen layout with a blog's title and tiny avatar. Unlike FollowAdapter,
 * it creates its own image callback: a SimpleLoadImageCallback wrapping a Handler made when the
 * adapter is constructed. getView clears the avatar and sets the title when the layout has one. It
 * then tags the image with the avatar URL and queues a LoadImageJob on
 * Session.photoThumbnailFetcher.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;

public class FollowingAdapter extends ArrayAdapter<MobileBlog>
{
	private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the adapter must be created
	 * on a thread that has one, such as the UI thread.
	 */
	Callback<LoadImageJob> callback = new SimpleLoadImageCallback(new Handler());
	private BasicActivity context  = null;
	private int viewId = 0;
	
	public FollowingAdapter(BasicActivity context, int viewId, ArrayList<MobileBlog> data)
	{
		super(context, viewId, data);
		this.viewId = viewId;
		this.context = context;
		this.layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if(view == null)
			view = layoutInflator.inflate(viewId, null);

		MobileBlog blog = getItem(position);
		if (blog != null)
		{
			ImageView avatar = (ImageView)view.findViewById(R.id.icon);
			// avatar and img below are found by the same R.id.icon, so both refer to one
			// ImageView.
			avatar.setImageBitmap(null);
			
			TextView name = (TextView)view.findViewById(R.id.title);
			// The title view is optional in the supplied layout; the icon view is not
			// null-checked.
			if (name != null)
				name.setText(blog.getTitle());

			ImageView img = (ImageView)view.findViewById(R.id.icon);
			img.setImageBitmap(null); //We may be recycling views here, clear the old image first
			img.setTag(blog.getTinyAvatarUrl());
			LoadImageJob task = new LoadImageJob(this, context, img, blog.getTinyAvatarUrl(), callback, 0, 0, false);
			// Every call queues a fresh load, even when the row was already showing this URL.
			Session.photoThumbnailFetcher.execute(task);
		}
		return view;
	}
}
