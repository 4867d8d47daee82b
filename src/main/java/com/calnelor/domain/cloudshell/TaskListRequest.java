package com.calnelor.domain.cloudshell;

import com.calnelor.enums.cloudshell.TaskStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of the task list; every filter is optional.
 */
@Data
@NoArgsConstructor
public class TaskListRequest {

    private Long taskId;
    private String targetTenantCode;
    /**
     * Matches tenant names that contain it.
     */
    private String targetTenantName;
    private TaskStatus status;
}
