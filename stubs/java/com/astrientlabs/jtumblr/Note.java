/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): one note (like or
 * reblog) of a post.
 */
package com.astrientlabs.jtumblr;

/**
 * A note of a post: type ("like", "reblog"), time (seconds) and the blog that left it.
 */
public class Note {

    private String type;
    private long timestamp;
    private String blog_name;
    private String blog_url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getBlog_name() {
        return blog_name;
    }

    public void setBlog_name(String blog_name) {
        this.blog_name = blog_name;
    }

    public String getBlog_url() {
        return blog_url;
    }

    public void setBlog_url(String blog_url) {
        this.blog_url = blog_url;
    }
}
