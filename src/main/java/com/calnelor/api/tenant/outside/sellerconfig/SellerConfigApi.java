/*
 * Fetches the extension-attribute metadata of one tenant id as a list of groups. Each group is an
 * object type with its fields, and each field carries its enum values.
 */
package com.calnelor.api.tenant.outside.sellerconfig;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.outside.sellerconfig.MsGroupTypeDTO;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

/**
 * Seller-config API: the business extension attribute metadata of a tenant.
 */
public interface SellerConfigApi {

    @GetMapping(value = "/api/tenant/outside/seller-config/meta-data", produces = "application/json")
    ResponseEntity<List<MsGroupTypeDTO>> queryMetaData(@RequestParam("tenantId") Long tenantId);
}
