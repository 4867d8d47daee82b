package com.calnelor.dao;

import com.calnelor.api.model.RoleModel;
import com.calnelor.entity.Role;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface RoleDao extends JpaRepository<Role, Long>, JpaSpecificationExecutor<Role> {

    /**
     * Roles matching the query (see {@link #byQuery}); whole rows are returned whatever attributes
     * ask for.
     */
    default List<Role> findAttributes(RoleModel.Request.Query query, Sort sort) {
        return findAll(byQuery(query), sort);
    }

    /**
     * tenantId, status: equality; roleCodes: code in the set. A null field does not filter, an
     * empty set matches nothing.
     */
    static Specification<Role> byQuery(RoleModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            Collection<String> roleCodes = query.getRoleCodes();
            if (roleCodes != null) {
                predicates.add(roleCodes.isEmpty() ? cb.disjunction() : root.get("code").in(roleCodes));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
