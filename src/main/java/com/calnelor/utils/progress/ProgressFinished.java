package com.calnelor.utils.progress;

import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * The work completed, with or without a value.
 */
@AllArgsConstructor
public class ProgressFinished<T> implements ProgressNotification<T> {

    private final T value;

    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }
}
