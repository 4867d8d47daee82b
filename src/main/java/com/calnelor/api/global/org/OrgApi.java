/*
 * Declares the remote call that pages org structures. The query filters travel as the JSON body
 * alongside a Pageable. The page comes back inside the response envelope, so callers check
 * isSuccess before reading the result.
 */
package com.calnelor.api.global.org;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.OrgStruct;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Org API of the remote environment.
 */
public interface OrgApi {

    @PostMapping(value = "/api/global/orgs/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<OrgStruct>> page(@RequestBody OrgModel.Request.Query query, Pageable pageable);
}
