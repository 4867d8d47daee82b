/*
 * Pages local tenants with an inline specification and looks one up by code, both through
 * TenantDao. The paging method builds equality predicates from the query, adds a default tenantId
 * order to paged unsorted requests, then hands both to the DAO's specification executor.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.TenantModel;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Tenant;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地租户查询.
 */
@Service
public class TenantService {

    private final TenantDao tenantDao;

    public TenantService(TenantDao tenantDao) {
        this.tenantDao = tenantDao;
    }

    /**
     * tenantCode, status: equality; a null field does not filter. An unsorted page is ordered by
     * tenantId.
     */
    public Page<Tenant> page(TenantModel.Request.Query query, Pageable pageable) {
        // The lambda runs when the DAO builds the query and reads the query's getters at that
        // time; with no filter set, cb.and of an empty array is a conjunction that matches every
        // tenant.
        Specification<Tenant> specification = (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantCode() != null) {
                predicates.add(cb.equal(root.get("tenantCode"), query.getTenantCode()));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // For example, page 0 of size 10, unsorted, becomes page 0 of size 10 by tenantId
        // ascending; an unpaged request stays unsorted.
        if (pageable.isPaged() && pageable.getSort().isUnsorted()) {
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by("tenantId"));
        }
        return tenantDao.findAll(specification, pageable);
    }

    /**
     * @return the local tenant with this code, or null
     */
    public Tenant findByCode(String tenantCode) {
        return tenantDao.findByTenantCode(tenantCode);
    }
}
