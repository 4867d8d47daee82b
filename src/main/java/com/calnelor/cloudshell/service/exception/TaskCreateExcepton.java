/*
 * Unchecked error for a failed task creation. It keeps the source and target tenant codes, which
 * also appear in its message as "(source -> target)".
 */
package com.calnelor.cloudshell.service.exception;

/**
 * 创建任务异常;
 *
*/
public class TaskCreateExcepton extends RuntimeException {

    private String sourceTenantCode;

    private String targetTenantCode;

    public TaskCreateExcepton(String sourceTenantCode, String targetTenantCode) {
        super(String.format("The task (%s -> %s) create failed.", sourceTenantCode, targetTenantCode));
        this.sourceTenantCode = sourceTenantCode;
        this.targetTenantCode = targetTenantCode;
    }

    public String getSourceTenantCode() {
        return sourceTenantCode;
    }

    public String getTargetTenantCode() {
        return targetTenantCode;
    }
}
