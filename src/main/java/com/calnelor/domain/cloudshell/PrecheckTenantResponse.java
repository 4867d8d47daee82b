package com.calnelor.domain.cloudshell;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a tenant precheck: the remote tenant and the local tenants matching its code or name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrecheckTenantResponse {

    private PrecheckTenant remoteTenant;
    private List<PrecheckTenantContrast> localTenants;
}
