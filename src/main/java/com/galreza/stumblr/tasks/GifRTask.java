/*
 * Fetches the notes of a photo's post in the background when the post reports some but has none
 * loaded. It then turns the note authors into a random list of blogs for the ViewPhoto activity.
 * The activity's busy state is switched on before the fetch and off afterwards.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Note;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.mobile.ViewPhoto;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GifRTask extends AsyncTask<Void, Void, Void> {

	private MobilePhoto mobilePhoto;
	
	private ViewPhoto activity;
	
	public GifRTask(ViewPhoto activity, MobilePhoto mobilePhoto) {
		this.mobilePhoto = mobilePhoto;
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Post post = mobilePhoto.getPost();
			if(post != null) {
				// Fetches only when notes are absent and the count is positive; a post with notes
				// already loaded, or with none, is left as is.
				if(post.getNotes() == null && post.getNote_count() > 0) {
					Post fullPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
					post.setNotes(fullPost.getNotes());
				}
			}
		} catch (Throwable t) {
			Log.e(getClass().getName(), t.getMessage(), t);
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		activity.setBackgroundActivity(false);
		try {
			Post post = mobilePhoto.getPost();
			if(post != null && post.getNotes() != null) {
				List<MobileBlog> blogs = new LinkedList<MobileBlog>();
				for(Note note : post.getNotes()) {
					Blog blog = new Blog();
					blog.setName(note.getBlog_name());
					blogs.add(new MobileBlog(blog));
				}
				// Shuffling before cutting gives a random pick of at most 12 blogs, so 30 notes
				// yield 12. A blog with several notes can appear more than once.
				Collections.shuffle(blogs);
				if(blogs.size() > 12) {
					blogs = blogs.subList(0, 12);
				}
				activity.addResults(this, blogs);
			}
		} catch (Throwable t) {
			Log.e(getClass().getName(), t.getMessage(), t);
		}
	}
	
}
