package com.brilliancemobility.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The "bossresponse" object of a search answer: a response code (200 when the search ran) and
 * the hits under "web".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BOSSResponse {

    private int responsecode;
    private SearchResults searchResults;

    public int getResponsecode() {
        return responsecode;
    }

    public void setResponsecode(int responsecode) {
        this.responsecode = responsecode;
    }

    @JsonProperty("web")
    public SearchResults getSearchResults() {
        return searchResults;
    }

    @JsonProperty("web")
    public void setSearchResults(SearchResults searchResults) {
        this.searchResults = searchResults;
    }
}
