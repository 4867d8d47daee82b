/*
 * Unchecked error raised when a remote call reports failure.
 */
package com.calnelor.cloudshell.service.exception;

/**
 * 远程访问异常;
 *
*/
public class RemoteAccessException extends RuntimeException {

    public RemoteAccessException(String message) {
        super(message);
    }

}
