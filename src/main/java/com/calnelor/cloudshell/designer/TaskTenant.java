/*
 * Holds a source and a target tenant code as one value pair. Equality and the hash code use both
 * codes through Objects.equals and Objects.hash, so null codes are allowed. Two instances with the
 * same pair act as the same key in hash-based collections.
 */
package com.calnelor.cloudshell.designer;

import java.util.Objects;

/**
 * <pre>
 *   与租户相关的转换配置，包括源租户和目标租户。
 * </pre>
 *
 */
public class TaskTenant {

    private String sourceTenantCode;
    private String targetTenantCode;

    public TaskTenant(String sourceTenantCode, String targetTenantCode) {
        this.sourceTenantCode = sourceTenantCode;
        this.targetTenantCode = targetTenantCode;
    }

    public String getSourceTenantCode() {
        return sourceTenantCode;
    }

    public String getTargetTenantCode() {
        return targetTenantCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskTenant)) return false;
        TaskTenant that = (TaskTenant) o;
        return Objects.equals(getSourceTenantCode(), that.getSourceTenantCode()) && Objects.equals(getTargetTenantCode(), that.getTargetTenantCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSourceTenantCode(), getTargetTenantCode());
    }

}
