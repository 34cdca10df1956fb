package com.brilliancemobility.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The hits of a web search (the "web" object of the answer).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResults {

    private SearchResult[] results;

    public SearchResult[] getResults() {
        return results;
    }

    public void setResults(SearchResult[] results) {
        this.results = results;
    }
}
