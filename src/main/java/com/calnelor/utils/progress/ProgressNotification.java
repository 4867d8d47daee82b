package com.calnelor.utils.progress;

/**
 * What a progress listener is told: {@link ProgressChange}, {@link ProgressFinished} or {@link ProgressWrong}.
 */
public interface ProgressNotification<T> {
}
