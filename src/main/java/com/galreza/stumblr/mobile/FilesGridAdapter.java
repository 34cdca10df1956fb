package com.galreza.stumblr.mobile;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.io.File;
import java.util.ArrayList;

public class FilesGridAdapter extends ArrayAdapter<File> 
{
	private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private Callback<LoadImageJob> callback = null;
	private int height = 0;
	private int width = 0;
	private int viewId = 0;
	private BasicActivity context = null;

	public FilesGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<File> data)
	{
		super(context, viewId, data);
		this.viewId = viewId;
		// The inflater is looked up again here, the same way the field initializer already did it.
		this.layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if(view == null)
			view = layoutInflator.inflate(viewId, null);

		File record = getItem(position);

		String url = Uri.fromFile(record).toString();
		ImageView imageView = (ImageView)view.findViewById(R.id.icon);
		if ( (!url.equals(imageView.getTag())) || (imageView.getTag() == null) )
		{
			// This is the only adapter here that passes true as the last job argument.
			LoadFileJob task = new LoadFileJob(this, context, imageView, url, callback, width, height, true);
			// Queuing depends entirely on setFromCache's boolean result; this method sets neither
			// the image nor the tag itself.
			if (task.setFromCache())
				Session.photoThumbnailFetcher.execute(task);
		}

		return view;
	}
}
