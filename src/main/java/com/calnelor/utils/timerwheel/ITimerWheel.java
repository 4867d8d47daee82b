package com.calnelor.utils.timerwheel;

/**
 * Runs a notification for each added item once its delay has passed.
 */
public interface ITimerWheel<T> extends AutoCloseable {

    /**
     * Schedules the item to be noticed after delayMs.
     */
    void add(T item, long delayMs);

    /**
     * No notice fires while paused; entries that fall due meanwhile fire on resume.
     */
    void pause();

    void resume();

    boolean isPasued();

    /**
     * Stops the wheel and drops all pending entries.
     */
    @Override
    void close();
}
