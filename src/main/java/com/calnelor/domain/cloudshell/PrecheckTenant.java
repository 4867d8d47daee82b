package com.calnelor.domain.cloudshell;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The remote tenant found by a tenant precheck.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrecheckTenant {

    private String tenantCode;
    private String tenantName;
}
