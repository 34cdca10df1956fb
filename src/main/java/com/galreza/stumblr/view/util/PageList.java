package com.galreza.stumblr.view.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of one page of results.
 */
public class PageList<T> extends ArrayList<T> {

    private static final Random RANDOM = new Random();

    public PageList() {
        super();
    }

    public PageList(List<T> items) {
        super(items);
    }

    /** Any one element, or null when the list is empty. */
    public T random() {
        return isEmpty() ? null : get(RANDOM.nextInt(size()));
    }
}
