package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.resource.ResourceApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link ResourceApi}, bean {@code cloudShellResourceApi}.
 */
@FeignClient(contextId = "cloudShellResourceApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellResourceApi", primary = false)
public interface CloudShellResourceApiClient extends ResourceApi {
}
