/*
 * Pages the service packages of the remote environment by tenant, status, code and name filters.
 * The attributes set picks the properties that come back. The page arrives wrapped in the response
 * envelope, so callers check isSuccess before reading it.
 */
package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.entity.ServicePackage;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Service package API of the remote environment.
 */
public interface ServicePackageApi {

    @PostMapping(value = "/api/global/service-packages/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<ServicePackage>> page(@RequestBody ServicePackageModel.Request.Query query, Pageable pageable);
}
