package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Resource API of the remote environment. Queried by resourceset ids it answers one row per link,
 * with resourcesetId set.
 */
public interface ResourceApi {

    @PostMapping(value = "/api/global/resources/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<Resource>> page(@RequestBody ResourceModel.Request.Query query, Pageable pageable);
}
