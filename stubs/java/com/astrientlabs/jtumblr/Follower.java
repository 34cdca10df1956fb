/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): one follower of a blog.
 */
package com.astrientlabs.jtumblr;

/**
 * A follower: name, url, whether the blog follows back, last update (seconds).
 */
public class Follower {

    private String name;
    private String url;
    private boolean following;
    private long updated;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
