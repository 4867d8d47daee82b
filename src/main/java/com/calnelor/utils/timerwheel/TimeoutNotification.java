package com.calnelor.utils.timerwheel;

/**
 * Called when an entry of a timer wheel is due.
 */
@FunctionalInterface
public interface TimeoutNotification<T> {

    /**
     * @return the delay in ms before the entry is due again; 0 (or less) ends the entry
     */
    long notice(T item);
}
