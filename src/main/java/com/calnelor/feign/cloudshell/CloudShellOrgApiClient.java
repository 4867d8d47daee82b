package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.org.OrgApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link OrgApi}, bean {@code cloudShellOrgApi}.
 */
@FeignClient(contextId = "cloudShellOrgApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellOrgApi", primary = false)
public interface CloudShellOrgApiClient extends OrgApi {
}
