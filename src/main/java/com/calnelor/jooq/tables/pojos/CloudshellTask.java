package com.calnelor.jooq.tables.pojos;

import com.calnelor.enums.cloudshell.TaskStatus;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of cloudshell_task.
 */
@Data
@NoArgsConstructor
public class CloudshellTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String description;
    private String sourceTenantCode;
    private String sourceTenantName;
    private String targetTenantCode;
    private String targetTenantName;
    private TaskStatus status;
    /**
     * Id of the last applied operation, 0 before any.
     */
    private Long pc;
    private String runner;
    /**
     * Epoch milliseconds of the runner's last heartbeat, 0 when never claimed.
     */
    private Long heartbeat;
    private Long createTaskUserId;
    /**
     * UTC wall-clock time.
     */
    private LocalDateTime createTime;
}
