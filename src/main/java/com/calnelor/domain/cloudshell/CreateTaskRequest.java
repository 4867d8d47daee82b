package com.calnelor.domain.cloudshell;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the task creation request.
 */
@Data
@NoArgsConstructor
public class CreateTaskRequest {

    private String description;
    /**
     * Remote tenant to migrate from.
     */
    private String sourceTenantCode;
    private String sourceTenantName;
    /**
     * Local tenant to migrate into.
     */
    private String targetTenantCode;
    private String targetTenantName;
}
