/*
 * Wraps a Blog fetched from the API, or just a blog name, and answers the Blog getters from the
 * wrapped object, falling back to null, 0 or false when there is none. It adds list state for the
 * UI: a queued flag, a page number and a thumbnail bitmap kept out of JSON. Its fetch helpers page
 * through a blog's image posts via JTumblr.instance and look up the blogs it follows, keeping that
 * lookup in the network cache.
 */
package com.galreza.stumblr.net;

import android.graphics.Bitmap;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;

public class MobileBlog extends Blog {

	private Blog blog;
	private boolean alreadyQueued = false;
	private Bitmap thumbnail;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	private int pageNumber;

	public MobileBlog(Blog blog) {
		this.blog = blog;
		// name is the inherited Blog field; getName() returns it in long form.
		name = blog.getName();
	}

	public MobileBlog(String name) {
		this.name = name;
	}

	public Blog getBlog() {
		return blog;
	}

	public void setBlog(Blog blog) {
		this.blog = blog;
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

	public String getUrl() {
		return blog == null ? null : blog.getUrl();
	}

	public String getTitle() {
		// With no wrapped Blog the bare name is offered; otherwise the title with the blog's name
		// as its fallback; "..." is the last fallback passed to Strings.ifNull.
		return Strings.ifNull(
				(blog == null ? name : Strings.ifNull(blog.getTitle(),
						blog.getName())), "...");
	}

	public int getPosts() {
		return blog == null ? 0 : blog.getPosts();
	}

	public String getName() {
		return getLongName();
	}

	public String getLongName() {
		// "foo" becomes "foo.tumblr.com"; "Foo.Tumblr.com" is kept as is because the check is
		// case-insensitive; null stays null.
		return this.name == null || this.name.toLowerCase().endsWith(".tumblr.com") ? this.name
				: this.name + ".tumblr.com";
	}

	public long getUpdated() {
		return blog == null ? 0 : blog.getUpdated();
	}

	public String getDescription() {
		return blog == null ? null : blog.getDescription();
	}

	public boolean isAsk() {
		return blog == null ? false : blog.isAsk();
	}

	public boolean isAsk_anon() {
		return blog == null ? false : blog.isAsk_anon();
	}

	public int getLikes() {
		return blog == null ? 0 : blog.getLikes();
	}

	public String getAvatarUrl() {
		// The avatar getters dereference blog, so they need the Blog constructor or setBlog; this
		// one asks for HUGE, the small one for DEFAULT and the tiny one for MEDIUM.
		return JTumblr.instance.getBlogAvatarURL(blog.getName(),
				JTumblr.AvatarSize.HUGE);
	}

	public String getSmallAvatarUrl() {
		return JTumblr.instance.getBlogAvatarURL(blog.getName(),
				JTumblr.AvatarSize.DEFAULT);
	}

	public String getTinyAvatarUrl() {
		return JTumblr.instance.getBlogAvatarURL(blog.getName(),
				JTumblr.AvatarSize.MEDIUM);
	}

	public Post[] getImagePosts(int count) throws JsonParseException,
			JsonMappingException, IOException {
		ArrayList<Post> posts = new ArrayList<Post>(count);
		// fetch in full pages of 20, then the remainder
		int i = 0;
		// For count 45: two calls of 20 at offsets 0 and 20, then one call of 5 at offset 40.
		for (int stop = count / 20; i < stop; i++) {
			Post[] morePosts = JTumblr.instance.getImagePosts(blog.getName(),
					i * 20, 20);
			posts.addAll(Arrays.asList(morePosts));
		}
		int odds = count % 20;
		if (odds > 0) {
			Post[] morePosts = JTumblr.instance.getImagePosts(blog.getName(),
					i * 20, odds);
			posts.addAll(Arrays.asList(morePosts));
		}

		return posts.toArray(new Post[0]);
	}

	public Post[] getImagePosts(int pageNumber, int count)
			throws JsonParseException, JsonMappingException, IOException {
		// Offset is pageNumber × count, so page 3 with count 10 asks for posts 30 to 39.
		return JTumblr.instance.getImagePosts(this.blog, pageNumber
				* count, count);
	}

	public HashSet<String> getFollowing() throws IOException {
		String url = blog.getUrl();
		// Without a stored URL the blog's default subdomain address is used.
		if (url == null)
			url = "http://" + blog.getName() + ".tumblr.com";
		// Keying on the URL's hash shares one cache entry per blog address across MobileBlog
		// instances.
		String key = "f." + url.hashCode();
		HashSet<String> following = (HashSet<String>) CacheHelper.NETWORK
				.get(key);
		// Only a cache miss hits the network; the result is stored for later calls.
		if (following == null) {
			following = JTumblr.instance.getFollowing(url,
					"Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
			CacheHelper.NETWORK.put(key, following);
		}
		return following;
	}

}
