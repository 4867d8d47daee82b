/*
 * Pairs a TaskOperationTarget with the ByteBuffer holding its serialized payload, so a caller can
 * send the buffer to the handler registered for that target.
 */
package com.calnelor.cloudshell.operation;

import com.calnelor.enums.cloudshell.TaskOperationTarget;

import java.nio.ByteBuffer;

public class TaskOperationData {

    private TaskOperationTarget target;

    private ByteBuffer buff;

    public TaskOperationData(final TaskOperationTarget target, final ByteBuffer buff) {
        this.target = target;
        this.buff = buff;
    }

    public TaskOperationTarget target() {
        return target;
    }


    public ByteBuffer data() {
        return this.buff;
    }
}
