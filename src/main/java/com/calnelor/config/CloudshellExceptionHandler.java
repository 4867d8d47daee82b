/*
 * Turns cloud shell refusals into HTTP 400 replies carrying the application's failure envelope.
 * The listed task and designer exceptions, and IllegalArgumentException, use the exception's
 * simple class name as the error code, while ErrorCodeException supplies its own code. Both
 * handlers go through one helper that sets the status and the content type.
 */
package com.calnelor.config;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.cloudshell.designer.TaskDesignerException;
import com.calnelor.cloudshell.service.exception.RemoteAccessException;
import com.calnelor.cloudshell.service.exception.TaskCreateExcepton;
import com.calnelor.cloudshell.service.exception.TaskDesignerNotFoundException;
import com.calnelor.cloudshell.service.exception.TaskNotFoundException;
import com.calnelor.cloudshell.service.exception.TaskStatusException;
import com.calnelor.exception.ErrorCodeException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a refused cloud shell request with the failure envelope, also on the event-stream endpoints.
 */
@RestControllerAdvice
public class CloudshellExceptionHandler {

    @ExceptionHandler({TaskNotFoundException.class, TaskStatusException.class, TaskCreateExcepton.class,
            TaskDesignerNotFoundException.class, TaskDesignerException.class, RemoteAccessException.class,
            IllegalArgumentException.class})
    public org.springframework.http.ResponseEntity<ResponseEntity<Void>> refused(RuntimeException ex) {
        // For example, a TaskNotFoundException answers with code TaskNotFoundException and its
        // message.
        return fail(ex.getClass().getSimpleName(), ex.getMessage());
    }

    @ExceptionHandler(ErrorCodeException.class)
    public org.springframework.http.ResponseEntity<ResponseEntity<Void>> refused(ErrorCodeException ex) {
        return fail(ex.getCode(), ex.getMessage());
    }

    private static org.springframework.http.ResponseEntity<ResponseEntity<Void>> fail(String code, String message) {
        // The JSON type is set explicitly, so the envelope is written as JSON even when the
        // request asked for another type, such as an event stream.
        return org.springframework.http.ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(ResponseEntity.fail(code, message));
    }
}
