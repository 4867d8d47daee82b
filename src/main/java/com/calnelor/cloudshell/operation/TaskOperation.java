/*
 * Defines the contract each target-specific handler implements: it reports the single
 * TaskOperationTarget it handles and applies a TaskOperationType to one serialized ByteBuffer or
 * to a batch of them.
 */
package com.calnelor.cloudshell.operation;

import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;

import java.nio.ByteBuffer;
import java.util.Collection;

public interface TaskOperation {

    /**
     * 支持的数据结果
     */
    TaskOperationTarget supportTarget();

    /**
     * 数据操作
     * @param operationType
     * @param byteBuffer
     */
    void operate(TaskOperationType operationType, ByteBuffer byteBuffer);

    /**
     * 数据批量操作
     * @param operationType
     * @param list
     */
    void operate(final TaskOperationType operationType, final Collection<ByteBuffer> list);
}
