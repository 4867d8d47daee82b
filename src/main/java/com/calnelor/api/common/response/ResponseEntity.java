package com.calnelor.api.common.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response envelope of the APIs: a business code, a message and the result. Failures are a
 * non-success code, never an HTTP error status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseEntity<T> {

    public static final String SUCCESS_CODE = "1";
    public static final String SUCCESS_MESSAGE = "success";

    private String code;
    private String message;
    private T result;

    public static <T> ResponseEntity<T> ok(T result) {
        return new ResponseEntity<>(SUCCESS_CODE, SUCCESS_MESSAGE, result);
    }

    public static <T> ResponseEntity<T> ok() {
        return new ResponseEntity<>(SUCCESS_CODE, SUCCESS_MESSAGE, null);
    }

    public static <T> ResponseEntity<T> fail(String code, String message) {
        return new ResponseEntity<>(code, message, null);
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }
}
