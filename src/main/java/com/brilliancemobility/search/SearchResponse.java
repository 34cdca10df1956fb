package com.brilliancemobility.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A whole search answer: {"bossresponse": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {

    private BOSSResponse bossresponse;

    public BOSSResponse getBossresponse() {
        return bossresponse;
    }

    public void setBossresponse(BOSSResponse bossresponse) {
        this.bossresponse = bossresponse;
    }
}
