/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): the answer of a write
 * call (like, reblog, post).
 */
package com.astrientlabs.jtumblr;

import org.codehaus.jackson.JsonNode;

/**
 * The whole envelope of a write call: meta plus the raw response object.
 */
public class MetaResponse extends TumblrObject {

    private JsonNode response;

    public JsonNode getResponse() {
        return response;
    }

    public void setResponse(JsonNode response) {
        this.response = response;
    }
}
