/*
 * Likes the post behind a photo for the session user in the background, then shows a liked or a
 * like-failed message. The background step returns any exception instead of throwing it, and
 * onPostExecute picks the message from that value.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

public class LikeTask extends AsyncTask<Void, Void, Exception> {
	
	private MobilePhoto photo;
	
	private BasicActivity context;
	
	public LikeTask(BasicActivity context, MobilePhoto photo) {
		this.photo = photo;
		this.context  = context;
	}
	
	@Override
	protected Exception doInBackground(Void... args) {
		try {
			User user = Session.getUser(context);
			Post post = photo.getPost();
			MetaResponse response = JTumblr.instance.like(user, post.getId(), post.getReblog_key());
			Log.d("like", response.getMeta().getMsg());
			// The event is tracked only after the like call has returned. An exception from
			// tracking also makes the task report failure.
			AnalyticsUtils.getInstance(context).trackEvent("Posts", "Like", String.valueOf(post.getId()), 1L);
			return null;
		} catch (Exception e) {
			Log.e(getClass().getName(), "background", e);
			return e;
		}
	}
	
	@Override
	protected void onPreExecute() {
		context.setBackgroundActivity(true);
	}
	
	
	@Override
	protected void onPostExecute(Exception e) {
		context.setBackgroundActivity(false);
		if(e == null) {
			BasicActivity.showMessage(context, R.string.liked);
		} else {
			BasicActivity.showMessage(context, R.string.likefailed);
		}
	}
	
}
