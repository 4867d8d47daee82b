package com.calnelor.feign.cloudshell;

import com.calnelor.api.global.resource.ServicePackageApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link ServicePackageApi}, bean {@code cloudShellServicePackageApi}.
 */
@FeignClient(contextId = "cloudShellServicePackageApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellServicePackageApi", primary = false)
public interface CloudShellServicePackageApiClient extends ServicePackageApi {
}
