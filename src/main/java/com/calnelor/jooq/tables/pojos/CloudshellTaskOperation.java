/*
 * One row per write that a task performs: the kind of data to touch, whether to save or delete it,
 * and the serialized entity. taskId ties the row to its task.
 */
package com.calnelor.jooq.tables.pojos;

import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of cloudshell_task_operation; ids rise in execution order.
 */
@Data
@NoArgsConstructor
public class CloudshellTaskOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared against the task's pc. With pc = 15, operations up to id 15 are applied and those
     * above it are pending.
     */
    private Long id;
    private Long taskId;
    private TaskOperationTarget target;
    private TaskOperationType operation;
    /**
     * Serialized entity.
     */
    private byte[] data;
}
