/*
 * Fills rows of a caller-chosen layout with one comment record each: the commenter's avatar, an
 * optional flag image, the name, the comment text, a relative age and a formatted date. Every view
 * except the avatar is looked up and filled only when the layout contains it, so the same adapter
 * serves fuller and sparser row layouts. Both images follow one pattern through LoadImageJob. A
 * cached bitmap is shown at once; otherwise an empty drawable replaces the old image and the job
 * is queued on Session.photoThumbnailFetcher. The ImageView tag holds the URL last bound, so a
 * reused row already showing that URL is left untouched.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentsAdapter extends ArrayAdapter<ObjectCommentRecord>
{
	private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private Callback<LoadImageJob> callback = null;
	private BasicActivity context = null;
	private int viewId = 0;
	private int width = 0;
	private int height = 0;
	private Resources resources = null;
	/**
	 * One Date instance is reused for every row's formatted date instead of allocating one per
	 * getView call.
	 */
	private Date date = new Date();

	public CommentsAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<ObjectCommentRecord> data)
	{
		super(context, viewId, data);
		this.context = context;
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.viewId = viewId;
		this.resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if(view == null)
			view = layoutInflator.inflate(viewId, null);

		ObjectCommentRecord record = getItem(position);
		if (record != null)
		{
			//Photo
			ImageView imageView = (ImageView)view.findViewById(R.id.icon);
			// The avatar URL is derived from the commenter's blog name at the LARGE size rather
			// than taken from the record.
			String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.LARGE);
			if (Strings.isNull(url))
			{
				// When no avatar URL is available, the launcher icon is shown; the tag keeps
				// whatever URL it held before.
				imageView.setImageResource(R.drawable.ic_launcher);
			}
			else
			{
				// Work is skipped only when this view was last bound to the same URL, for example
				// a recycled row scrolled back to the same commenter.
				if ( (!url.equals(imageView.getTag())) || (imageView.getTag() == null) )
				{
					LoadImageJob task = new LoadImageJob(this, context, imageView, url, callback, width, height, false);
					// getFromCache may return null; wrapping it anyway clears whatever image a
					// recycled row was still showing.
					Bitmap bitmap = task.getFromCache();
					imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
					imageView.setTag(url);
					// The network fetch is queued only on a cache miss.
					if (bitmap == null)
						Session.photoThumbnailFetcher.execute(task);
				}
			}

			//Flag (can be null)
			ImageView flag = (ImageView)view.findViewById(R.id.flag);
			if (flag != null)
			{
				// The flag URL is built from the record's email address, lower-cased as a whole
				// and then passed through Session.serverUrl.
				url = Session.serverUrl(("http://www.flagserver.example/images/flags/" + record.getEmailAddress() + ".gif").toLowerCase());
				if ( (!url.equals(flag.getTag())) || (flag.getTag() == null) )
				{
					// Unlike the avatar, the flag job gets 0 for both width and height instead of
					// the adapter's configured size.
					LoadImageJob task = new LoadImageJob(this, context, flag, url, callback, 0, 0, false);
					Bitmap bitmap = task.getFromCache();
					flag.setImageDrawable(new AstrientBitmapDrawable(bitmap));
					flag.setTag(url);
					if (bitmap == null)
						Session.photoThumbnailFetcher.execute(task);
				}
			}

			TextView titleLine = (TextView)view.findViewById(R.id.titleLine);
			if (titleLine != null)
				titleLine.setText(record.getName());

			TextView description = (TextView)view.findViewById(R.id.description);
			if (description != null)
				description.setText(record.getComment());

			TextView timestamp = (TextView)view.findViewById(R.id.timestamp);
			// The relative age text depends on the app resources and the device's default locale.
			if (timestamp != null)
				timestamp.setText(Days.getDaysString(this.resources, record.getCreated(), Locale.getDefault()));

			TextView dateTv = (TextView)view.findViewById(R.id.date);
			if (dateTv != null)
			{
				// The shared Date is set to the record's creation time just before formatting,
				// e.g. as "2024-3-7 09:05" in the "yyyy-M-d HH:mm" pattern.
				date.setTime(record.getCreated());
				dateTv.setText(Dates.format(date, "yyyy-M-d HH:mm"));
			}
		}
		return view;
	}
}
