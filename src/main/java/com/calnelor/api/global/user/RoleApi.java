/*
 * Pages the roles of the remote environment, filtered by tenant id, status and role codes. The
 * attributes set chooses which properties come back, and the page arrives wrapped in the response
 * envelope.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.entity.Role;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Role API of the remote environment.
 */
public interface RoleApi {

    @PostMapping(value = "/api/global/roles/query", consumes = "application/json", produces = "application/json")
    ResponseEntity<Page<Role>> page(@RequestBody RoleModel.Request.Query query, Pageable pageable);
}
