package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.resource.ResourcesetApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link ResourcesetApi}, bean {@code cloudShellResourcesetApi}.
 */
@FeignClient(contextId = "cloudShellResourcesetApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellResourcesetApi", primary = false)
public interface CloudShellResourcesetApiClient extends ResourcesetApi {
}
