package com.brilliancemobility.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One hit of a web search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
