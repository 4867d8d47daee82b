package com.calnelor.repository.cloudshell.query;

import com.calnelor.enums.cloudshell.TaskStatus;

import lombok.Builder;
import lombok.Getter;

/**
 * Task list filters; a null field does not filter.
 */
@Getter
@Builder
public class CloudShellTaskQuery {

    private final Long taskId;
    private final String targetTenantCode;
    /**
     * Matches tenant names that contain it.
     */
    private final String targetTenantName;
    private final TaskStatus status;
}
