package com.calnelor.domain.cloudshell;

import com.fasterxml.jackson.annotation.JsonRawValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event of a design or plan stream: a progress change, or the end with the scheme JSON (if any).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SseNotification {

    public enum Type {
        PROGRESS,
        FINISHED
    }

    private Type type;
    /**
     * Progress after the change; null on FINISHED.
     */
    private Number progress;
    /**
     * Scheme JSON, written as is; null when there is none.
     */
    @JsonRawValue
    private String data;

    public static SseNotification buildProgressChange(Number progress) {
        return new SseNotification(Type.PROGRESS, progress, null);
    }

    public static SseNotification buildFinished(String json) {
        return new SseNotification(Type.FINISHED, null, json);
    }
}
