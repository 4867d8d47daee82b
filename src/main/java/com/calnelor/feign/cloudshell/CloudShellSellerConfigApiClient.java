package com.calnelor.feign.cloudshell;

import com.calnelor.api.tenant.outside.sellerconfig.SellerConfigApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link SellerConfigApi}, bean {@code cloudShellSellerConfigApi}.
 */
@FeignClient(contextId = "cloudShellSellerConfigApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellSellerConfigApi", primary = false)
public interface CloudShellSellerConfigApiClient extends SellerConfigApi {
}
