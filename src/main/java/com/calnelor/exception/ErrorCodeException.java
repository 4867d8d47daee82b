package com.calnelor.exception;

import lombok.Getter;

/**
 * An unchecked error carrying a business error code, e.g. UCTSCS0001 when the source environment
 * is unusable.
 */
@Getter
public class ErrorCodeException extends RuntimeException {

    private final String code;

    public ErrorCodeException(String code, String message) {
        super(message);
        this.code = code;
    }
}
