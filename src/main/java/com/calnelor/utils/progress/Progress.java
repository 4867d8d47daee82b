package com.calnelor.utils.progress;

/**
 * Progress of a piece of work; each call notifies the progress listener.
 *
 * @param <T> type of the value the work completes with
 */
public interface Progress<T> {

    /**
     * Sets the total amount of work and restarts from 0.
     */
    void reset(long total);

    /**
     * Adds delta to the work done.
     */
    void incr(long delta);

    /**
     * Completes without a value.
     */
    void complete();

    /**
     * Completes with the value.
     */
    void complete(T value);

    /**
     * Ends the work with an error.
     */
    void fail(Throwable ex);
}
