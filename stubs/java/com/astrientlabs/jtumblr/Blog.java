/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): a blog as the API's
 * blog info and following lists describe it.
 */
package com.astrientlabs.jtumblr;

/**
 * A blog: name, title, url, posts count, last update (seconds), description, ask flags, likes.
 */
public class Blog {

    protected String name;
    private String title;
    private String url;
    private int posts;
    private long updated;
    private String description;
    private boolean ask;
    private boolean ask_anon;
    private int likes;

    public Blog() {
    }

    public Blog(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosts() {
        return posts;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAsk() {
        return ask;
    }

    public void setAsk(boolean ask) {
        this.ask = ask;
    }

    public boolean isAsk_anon() {
        return ask_anon;
    }

    public void setAsk_anon(boolean ask_anon) {
        this.ask_anon = ask_anon;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }
}
