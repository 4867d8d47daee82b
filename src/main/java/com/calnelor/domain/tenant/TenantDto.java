package com.calnelor.domain.tenant;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 租户摘要, as answered by the tenant existence check.
 */
@Data
@NoArgsConstructor
public class TenantDto {

    private Long tenantId;

    private String tenantCode;

    private String tenantName;
}
