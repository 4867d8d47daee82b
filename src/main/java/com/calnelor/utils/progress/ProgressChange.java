package com.calnelor.utils.progress;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The progress moved: a percentage of the total, or the amount done while the total is unknown.
 */
@Getter
@AllArgsConstructor
public class ProgressChange<T> implements ProgressNotification<T> {

    private final double beforeProgress;

    private final double afterProgress;
}
