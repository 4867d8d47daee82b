/*
 * Pages service packages through a JPA Specification run by ServicePackageDao. page turns each
 * non-null query field into a predicate and ANDs them all. It supplies a default sort before
 * handing both to findAll.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.TenantServiceRel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 本地服务包查询.
 */
@Service
public class ServicePackageService {

    private final ServicePackageDao servicePackageDao;

    public ServicePackageService(ServicePackageDao servicePackageDao) {
        this.servicePackageDao = servicePackageDao;
    }

    /**
     * tenantId: packages linked to the tenant; status: equality; packageCodes / packageNames: code /
     * name in the set. A null field does not filter, an empty set matches nothing. An unsorted page
     * is ordered by servicePackageId.
     */
    public Page<ServicePackage> page(ServicePackageModel.Request.Query query, Pageable pageable) {
        Specification<ServicePackage> specification = (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantId() != null) {
                // The tenant filter is an IN over a subquery on TenantServiceRel rather than a
                // join, so a package linked to the tenant more than once still appears once.
                Subquery<Long> packageIds = criteriaQuery.subquery(Long.class);
                Root<TenantServiceRel> rel = packageIds.from(TenantServiceRel.class);
                packageIds.select(rel.get("servicePackageId")).where(cb.equal(rel.get("tenantId"), query.getTenantId()));
                predicates.add(root.get("servicePackageId").in(packageIds));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            Collection<String> packageCodes = query.getPackageCodes();
            if (packageCodes != null) {
                // cb.disjunction() is an OR of nothing, which is false, so an empty set yields no
                // rows while keeping a single query path.
                predicates.add(packageCodes.isEmpty() ? cb.disjunction() : root.get("servicePackageCode").in(packageCodes));
            }
            Collection<String> packageNames = query.getPackageNames();
            if (packageNames != null) {
                predicates.add(packageNames.isEmpty() ? cb.disjunction() : root.get("servicePackageName").in(packageNames));
            }
            // With no predicates this is an AND of nothing, which is true, so every package
            // matches.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // Only a paged, unsorted request gets the default order; e.g. page 1 of size 20 becomes
        // PageRequest.of(1, 20, Sort.by("servicePackageId")). An unpaged request is passed on
        // unchanged and unordered.
        if (pageable.isPaged() && pageable.getSort().isUnsorted()) {
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by("servicePackageId"));
        }
        return servicePackageDao.findAll(specification, pageable);
    }
}
