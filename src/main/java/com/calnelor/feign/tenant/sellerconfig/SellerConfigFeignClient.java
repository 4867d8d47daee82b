package com.calnelor.feign.tenant.sellerconfig;

import com.calnelor.api.tenant.outside.sellerconfig.SellerConfigApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the LOCAL seller-config service (the target environment), asked by local tenant id.
 */
@FeignClient(contextId = "sellerConfigFeignClient", name = "seller-config", url = "${cloudshell.seller-config.url}")
public interface SellerConfigFeignClient extends SellerConfigApi {
}
