package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.tenant.TenantApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link TenantApi}, bean {@code cloudShellTenantApi}.
 */
@FeignClient(contextId = "cloudShellTenantApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellTenantApi", primary = false)
public interface CloudShellTenantApiClient extends TenantApi {
}
