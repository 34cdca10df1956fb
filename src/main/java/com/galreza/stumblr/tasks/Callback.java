package com.galreza.stumblr.tasks;

/**
 * Hears how a background job went.
 */
public interface Callback<T> {

    void started(T item);

    void finished(T item);

    void failed(T item);
}
