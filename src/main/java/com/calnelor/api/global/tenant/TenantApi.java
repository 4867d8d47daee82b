/*
 * Declares two remote tenant calls: a lookup by tenant code that answers a TenantDto, and a paged
 * query filtered by code and status that answers Tenant entities. Both answers arrive in the
 * response envelope, whose code rather than the HTTP status tells success. Callers therefore test
 * isSuccess before using the result.
 */
package com.calnelor.api.global.tenant;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantModel;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.entity.Tenant;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Tenant API of the remote environment.
 */
public interface TenantApi {

    /**
     * The tenant with this code; a failure envelope when there is none.
     */
    @GetMapping(value = "/api/global/tenants/exist", produces = "application/json")
    ResponseEntity<TenantDto> exist(@RequestParam("tenantCode") String tenantCode);

    @PostMapping(value = "/api/global/tenants/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<Tenant>> page(@RequestBody TenantModel.Request.Query query, Pageable pageable);
}
