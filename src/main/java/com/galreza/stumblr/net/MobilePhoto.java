/*
 * Wraps a Photo and, in setPhoto, picks three of its alternate sizes: the largest, a small
 * thumbnail and a medium one of at least 480 pixels a side. The URL getters return these picks,
 * getURL chooses a size for a requested area, and getSafeName turns the original URL into a file
 * name. It also carries a Post whose timestamp and blog name build a cached author line, and UI
 * state (queued flag, thumbnail bitmap kept out of JSON).
 */
package com.galreza.stumblr.net;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.view.util.Days;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MobilePhoto extends Photo {

	private Photo photo;
	private AltSize smallest;
	private AltSize midThumb;

	private AltSize largest;
	private boolean alreadyQueued = false;
	private Bitmap thumbnail;
	private String authorLine;
	private boolean gif;
	private Post post;

	public MobilePhoto() {
		super();
	}

	public MobilePhoto(Photo photo) {
		setPhoto(photo);
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public Photo getPhoto() {
		return photo;
	}

	public String getSafeName() {
		String name = null;
		try {
			// getFile keeps the path and any query string; a malformed URL leaves name null for
			// the hash fallback.
			name = new URL(getOriginalUrl()).getFile();
		} catch (Exception e) {
		}
		if (Strings.isNull(name))
			name = String.valueOf(getOriginalUrl().hashCode());
		if (!name.toLowerCase().endsWith(".jpg"))
			name += ".jpg";
		// replace characters that are unsafe in file names
		return name.replaceAll("[\\+%#\\?\\&\\>\\<\\*\\: \\/|]", "_");
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
		// With no alternate sizes, all three picks stay null and the URL getters return null.
		if (photo.getAlt_sizes() != null && photo.getAlt_sizes().length > 0) {
			// All three picks start at the first entry, so each stays there unless a later size
			// beats it.
			smallest = photo.getAlt_sizes()[0];
			largest = smallest;
			midThumb = largest;
			for (AltSize as : photo.getAlt_sizes()) {
				if (as.getHeight() * as.getWidth() > largest.getHeight()
						* largest.getWidth())
					largest = as;
				// Only sizes above 40,000 pixels (e.g. 200×200) can replace the first entry,
				// though the first entry is kept even if it is smaller.
				if (as.getHeight() * as.getWidth() < smallest.getHeight()
						* smallest.getWidth()
						&& as.getHeight() * as.getWidth() > 40000)
					smallest = as;
				// A size replaces midThumb only when it is at least 480 on each side and smaller
				// than the current pick in both dimensions.
				if (as.getHeight() >= 480 && as.getWidth() >= 480)
					if (as.getHeight() < midThumb.getHeight()
							&& as.getWidth() < midThumb.getWidth())
						midThumb = as;
			}
			AltSize orig = photo.getOriginal_size();
			// An original under 640,000 pixels (800×800) served from tumblr.com replaces the
			// largest pick.
			if (orig != null && orig.getUrl().indexOf("tumblr.com") > -1
					&& orig.getHeight() * orig.getWidth() < 800 * 800)
				largest = orig;
			try {
				gif = largest.getUrl().endsWith(".gif");
			} catch (Exception e) {
			}
		}
	}

	public boolean isAlreadyQueued() {
		return alreadyQueued;
	}

	public void setAlreadyQueued(boolean alreadyQueued) {
		this.alreadyQueued = alreadyQueued;
	}

	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCaption() {
		return photo == null ? null : photo.getCaption();
	}

	public AltSize[] getAlt_sizes() {
		return photo == null ? null : photo.getAlt_sizes();
	}

	public AltSize getOriginal_size() {
		return photo == null ? null : photo.getOriginal_size();
	}

	public String getThumbnailUrl() {
		return smallest == null ? null : smallest.getUrl();
	}

	public String getOriginalUrl() {
		// Needs an original size whenever a photo is set.
		return photo == null ? null : photo.getOriginal_size().getUrl();
	}

	public String getPreviewUrl() {
		return largest == null ? null : largest.getUrl();
	}

	public AltSize getLargest() {
		return largest;
	}

	public String getMidUrl() {
		return midThumb == null ? null : midThumb.getUrl();
	}

	public HashSet<String> getRebloggers(String userAgent) throws IOException {
		return photo == null ? null : photo.getRebloggers(userAgent);
	}

	public CharSequence getAuthorLine(Resources res) {
		// Built once when a post is present; the post timestamp is in seconds, so it is scaled to
		// milliseconds, and later calls reuse the cached string whatever Resources they pass.
		if (this.authorLine == null && post != null){
			String daysString = Days.getDaysString(res, this.post.getTimestamp()
					* DateUtils.SECOND_IN_MILLIS, Locale.getDefault());
			this.authorLine = daysString + " - " + post.getBlog_name();
		}
		return authorLine;
	}

	public boolean isGif() {
		return gif;
	}

	public void setGif(boolean gif) {
		this.gif = gif;
	}

	public String getURL(int x, int y) {
		// smallest size (other than the largest) that still exceeds the requested area
		AltSize match = null;
		// Requesting 100×100 (10,000) from 500×400, 250×200 and 75×75 picks 250×200: both larger
		// ones exceed the area and 50,000 is the smaller.
		for (AltSize as : photo.getAlt_sizes())
			if (as != largest && as.getHeight() * as.getWidth() > x * y
					&& (match == null || as.getHeight() * as.getWidth() < match
							.getWidth() * match.getHeight()))
				match = as;

		// When nothing other than the largest exceeds the area, the largest is returned.
		if (match == null)
			match = largest;
		return match.getUrl();
	}

}
