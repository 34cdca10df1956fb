/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): one photo of a photo
 * post, with its sizes.
 */
package com.astrientlabs.jtumblr;

import java.io.IOException;
import java.util.HashSet;

/**
 * A photo: caption, alternative sizes, original size, and the URL of the post it belongs to (set
 * by JTumblr when it reads posts, kept in the JSON as "postUrl").
 */
public class Photo {

    private String caption;
    private AltSize[] alt_sizes;
    private AltSize original_size;
    private String postUrl;

    public Photo() {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public AltSize[] getAlt_sizes() {
        return alt_sizes;
    }

    public void setAlt_sizes(AltSize[] alt_sizes) {
        this.alt_sizes = alt_sizes;
    }

    public AltSize getOriginal_size() {
        return original_size;
    }

    public void setOriginal_size(AltSize original_size) {
        this.original_size = original_size;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    /**
     * Names of the blogs that reblogged this photo's post; empty when the post URL is unknown.
     */
    public HashSet<String> getRebloggers(String userAgent) throws IOException {
        if (postUrl == null) {
            return new HashSet<String>();
        }
        return JTumblr.instance.names("/rebloggers?url=" + JTumblr.encode(postUrl), userAgent);
    }

    /**
     * One size of a photo.
     */
    public static class AltSize {
        private String url;
        private int width;
        private int height;

        public AltSize() {
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
