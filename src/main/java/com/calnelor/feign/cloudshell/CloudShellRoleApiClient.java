package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.user.RoleApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link RoleApi}, bean {@code cloudShellRoleApi}.
 */
@FeignClient(contextId = "cloudShellRoleApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellRoleApi", primary = false)
public interface CloudShellRoleApiClient extends RoleApi {
}
