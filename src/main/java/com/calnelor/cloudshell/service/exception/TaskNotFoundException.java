/*
 * Unchecked error carrying the id of a task that could not be found; the id also appears in the
 * message.
 */
package com.calnelor.cloudshell.service.exception;

/**
 * 任务不存在异常;
 *
*/
public class TaskNotFoundException extends RuntimeException {

    private long taskId;

    public TaskNotFoundException(long taskId) {
        super(String.format("The specified task (%s) does not exist.", taskId));
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

}
