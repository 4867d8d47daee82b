package com.calnelor.enums.cloudshell;

/**
 * Task status, stored by name.
 */
public enum TaskStatus {
    /**
     * Created, not yet released to the runners.
     */
    PRECREATE,
    /**
     * Released; waits for a runner.
     */
    CREATED,
    /**
     * Taken over by a runner.
     */
    EXECUTING
}
