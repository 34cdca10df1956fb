/*
 * Supplies the rows of a list of blogs, each showing the blog's title, its name and a small avatar
 * loaded in the background. getView reuses the row it is given or inflates R.layout.bookmarkrow.
 * It then fills in the text and queues a LoadImageJob for the avatar on the shared
 * Session.photoThumbnailFetcher, passing along the callback supplied to the constructor.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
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

public final class BookmarkListAdapter extends ArrayAdapter<MobileBlog>
{
	/**
	 * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
	 * the activity passed in.
	 */
	private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private Callback<LoadImageJob> callback = null;
	private BasicActivity context = null;
	
	public BookmarkListAdapter(BasicActivity context, Callback<LoadImageJob> callback)
	{
		super(context, R.layout.bookmarkrow);
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if(view == null)
			view = layoutInflator.inflate(R.layout.bookmarkrow, null);

		MobileBlog blog = getItem(position);
		if (blog != null)
		{
			ImageView img = (ImageView)view.findViewById(R.id.icon);
			img.setImageBitmap(null); //We may be recycling views here, clear the old image first
			// The tag records which avatar URL this row currently wants.
			img.setTag(blog.getTinyAvatarUrl());
			LoadImageJob task = new LoadImageJob(this, context, img, blog.getTinyAvatarUrl(), callback, 0, 0, false);
			// A fetch is queued on every getView call, including for a recycled row that already
			// showed this same URL.
			Session.photoThumbnailFetcher.execute(task);
			TextView titleTv = (TextView)view.findViewById(R.id.title);
			titleTv.setText(blog.getTitle());
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(blog.getName());
		}
		return view;
	}
}
