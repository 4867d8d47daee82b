package com.calnelor.dao;

import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface OrgStructDao extends JpaRepository<OrgStruct, Long>, JpaSpecificationExecutor<OrgStruct> {

    /**
     * Orgs matching the query (see {@link #byQuery}); whole rows are returned whatever attributes
     * ask for, without the company and tenant fields.
     */
    default List<OrgStruct> listAttributes(OrgModel.Request.Query query, Sort sort) {
        return findAll(byQuery(query), sort);
    }

    /**
     * tenantId, status: equality; tenantCode: the org's tenant has this code; taxNums: the org's
     * company has one of these tax numbers. A null field does not filter, an empty list matches
     * nothing.
     */
    static Specification<OrgStruct> byQuery(OrgModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getTenantCode() != null) {
                Subquery<Long> tenantIds = criteriaQuery.subquery(Long.class);
                Root<Tenant> tenant = tenantIds.from(Tenant.class);
                tenantIds.select(tenant.get("tenantId")).where(cb.equal(tenant.get("tenantCode"), query.getTenantCode()));
                predicates.add(root.get("tenantId").in(tenantIds));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            Collection<String> taxNums = query.getTaxNums();
            if (taxNums != null) {
                if (taxNums.isEmpty()) {
                    predicates.add(cb.disjunction());
                } else {
                    Subquery<Long> companyIds = criteriaQuery.subquery(Long.class);
                    Root<Company> company = companyIds.from(Company.class);
                    companyIds.select(company.get("companyId")).where(company.get("taxNum").in(taxNums));
                    predicates.add(root.get("companyId").in(companyIds));
                }
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
