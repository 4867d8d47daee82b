/*
 * Unchecked error for an operation tried in the wrong task status. It carries both the current and
 * the expected status, e.g. CREATED found where PRECREATE was required.
 */
package com.calnelor.cloudshell.service.exception;

import com.calnelor.enums.cloudshell.TaskStatus;

/**
 * 任务状态异常;
 *  执行操作与期望不符合;
 *
*/
public class TaskStatusException extends RuntimeException {

    private TaskStatus currentStatus;

    private TaskStatus expectedStatus;

    public TaskStatusException(TaskStatus currentStatus, TaskStatus expectedStatus) {
        // A null status is written as "null" in the message.
        super(String.format("The task status does not meet expectations. The current state is %s, and the expected state is %s.", currentStatus, expectedStatus));
        this.currentStatus = currentStatus;
        this.expectedStatus = expectedStatus;
    }

    public TaskStatus getCurrentStatus() {
        return currentStatus;
    }

    public TaskStatus getExpectedStatus() {
        return expectedStatus;
    }

}
