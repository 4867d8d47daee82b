/*
 * Pages local roles: the filter comes from RoleDao.byQuery and runs through the DAO's
 * specification executor, with a fixed id order added when the caller gave none.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.dao.RoleDao;
import com.calnelor.entity.Role;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 本地角色查询.
 */
@Service
public class RoleService {

    private final RoleDao roleDao;

    public RoleService(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    /**
     * Filters as {@link RoleDao#byQuery}. An unsorted page is ordered by id.
     */
    public Page<Role> page(RoleModel.Request.Query query, Pageable pageable) {
        // Only paged requests get the default, and a caller's own sort is kept; for example, page
        // 2 of size 20, unsorted, becomes page 2 of size 20 by id ascending.
        if (pageable.isPaged() && pageable.getSort().isUnsorted()) {
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by("id"));
        }
        return roleDao.findAll(RoleDao.byQuery(query), pageable);
    }
}
