package com.brilliancemobility.search;

/**
 * A web search limited to Tumblr blogs: the term followed by " site:tumblr.com".
 */
public class TumblrWebQuery extends Query {

    public static final String SITE = "tumblr.com";

    public TumblrWebQuery(String term) {
        super(term + " site:" + SITE);
    }
}
