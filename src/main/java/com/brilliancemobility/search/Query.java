package com.brilliancemobility.search;

/**
 * A web search: the query text, how many hits to ask for (default 10) and whether adult content
 * is filtered out (default off).
 */
public class Query {

    private String text;
    private int count = 10;
    private boolean filter;

    public Query(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
