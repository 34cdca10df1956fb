/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): the signed-in user, with
 * the token and secret the client sends.
 */
package com.astrientlabs.jtumblr;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The signed-in user: name (also the name of their blog), counts of followed blogs and likes, and
 * the token and secret. Round-trips through JSON (Session keeps it in user.info).
 */
public class User {

    private String name;
    private int following;
    private int likes;
    private String token;
    private String secret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @JsonIgnore
    public String getSmallAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.DEFAULT);
    }
}
