/*
 * Task list entry returned to clients: id, description, target tenant, status and creation time,
 * built through Lombok's builder or constructors.
 */
package com.calnelor.domain.cloudshell;

import com.calnelor.enums.cloudshell.TaskStatus;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskResponse {

    private Long taskId;
    private String description;
    private String targetTenantCode;
    private String targetTenantName;
    private TaskStatus status;
    private Date createTime;
}
