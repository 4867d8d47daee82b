/*
 * Notification holding the throwable a failed piece of work ended with.
 */
package com.calnelor.utils.progress;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The work failed.
 */
@Getter
@AllArgsConstructor
public class ProgressWrong<T> implements ProgressNotification<T> {

    private final Throwable ex;
}
