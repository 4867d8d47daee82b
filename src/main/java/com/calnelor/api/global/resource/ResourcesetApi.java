package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Resourceset API of the remote environment. Queried by role or package ids it answers one row per
 * link, with relatedRoleId or packageId set.
 */
public interface ResourcesetApi {

    @PostMapping(value = "/api/global/resourcesets/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<Resourceset>> page(@RequestBody ResourcesetModel.Request.Query query, Pageable pageable);
}
