package com.calnelor.domain.cloudshell;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A local tenant that shares the remote tenant's code or name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrecheckTenantContrast {

    private String tenantCode;
    private String tenantName;
    private boolean codeMatch;
    private boolean nameMatch;
}
