/*
 * Unchecked exception the designers throw when a task, scheme or adjustment check fails. Because
 * the constructor is private, every instance comes from one of the static factories. Each factory
 * builds its message from the task id and, where given, the scheme type's valueName, and the task
 * id is also stored on the instance.
 */
package com.calnelor.cloudshell.designer;

import com.calnelor.enums.cloudshell.DesignSchemeType;

/**
 * <pre>
 *     The exception for task designer
 * </pre>
 *
 */
public class TaskDesignerException extends RuntimeException {

    private long taskId;

    private TaskDesignerException(String message, long taskId) {
        super(message);
        this.taskId = taskId;
    }

    public static TaskDesignerException ofTaskNotExist(long taskId) {
        return new TaskDesignerException(String.format("Task(%d) does not exist!", taskId), taskId);
    }

    public static TaskDesignerException ofSchemeNotExist(long taskId, DesignSchemeType type) {
        return new TaskDesignerException(String.format("The design scheme (%s) for task (%d) does not exist.", type.valueName(), taskId), taskId);
    }

    public static TaskDesignerException ofSchemeExist(long taskId, DesignSchemeType type) {
        return new TaskDesignerException(String.format("The design (%s) for the task (%d) already exists.", type.valueName(), taskId), taskId);
    }

    public static TaskDesignerException ofUnexpectedAdjustment(
            long taskId,
            Class<? extends DesignSchemeAdjustment> current,
            Class<? extends DesignSchemeAdjustment> expected) {
        // Uses only the simple class names, the actual type first and then the expected one.
        // Unlike the other messages, its text leaves out the task id, which is still stored on the
        // instance.
        return new TaskDesignerException(String.format("Unexpected adjustment type %s. Currently, the designer can only accept adjustments of type %s.", current.getSimpleName(), expected.getSimpleName()), taskId);
    }

    public static TaskDesignerException ofSchemeFinished(long taskId, DesignSchemeType type) {
        return new TaskDesignerException(String.format("The design scheme (%s) for task (%d) is finished.", type.valueName(), taskId), taskId);
    }

}
