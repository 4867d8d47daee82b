/*
 * Pages resourcesets from the local database with JPQL built by hand, optionally joined to package
 * links and to role links. page grows the select, from, where and order clauses together. It runs
 * a content query and a count query over the same from and where. It then copies each row into a
 * fresh Resourceset and sets packageId and relatedRoleId from the extra columns in the order they
 * were added.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 本地资源集查询.
 */
@Service
public class ResourcesetService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * packageIds: one row per package link of a listed package, with packageId set; roleIds: one
     * row per role link of a listed role, with relatedRoleId set. A resourceset linked twice comes
     * twice, as separate objects. A null field does not filter, an empty list matches nothing. An
     * unsorted page is ordered by resourcesetId, then by link.
     */
    public Page<Resourceset> page(ResourcesetModel.Request.Query query, Pageable pageable) {
        Collection<Long> packageIds = query.getPackageIds();
        Collection<Long> roleIds = query.getRoleIds();
        // An empty list matches nothing, so an empty page with total 0 is returned at once and
        // neither query runs.
        if ((packageIds != null && packageIds.isEmpty()) || (roleIds != null && roleIds.isEmpty())) {
            return new PageImpl<>(new ArrayList<>(), pageable, 0);
        }
        StringBuilder select = new StringBuilder("select r");
        StringBuilder from = new StringBuilder(" from Resourceset r");
        StringBuilder where = new StringBuilder(" where 1 = 1");
        StringBuilder order = new StringBuilder(" order by r.resourcesetId");
        // This join yields one row per matching package link and adds the package id as the next
        // select column.
        if (packageIds != null) {
            select.append(", sr.servicePackageId");
            from.append(", ServiceResourcesetRel sr");
            where.append(" and sr.resourcesetId = r.resourcesetId and sr.servicePackageId in :packageIds");
            order.append(", sr.id");
        }
        // With both joins the rows multiply per resourceset: resourceset 5 matched by packages 1
        // and 2 and by role 8 gives two rows, (5, 1, 8) and (5, 2, 8).
        if (roleIds != null) {
            select.append(", rr.roleId");
            from.append(", RoleResourcesetRel rr");
            where.append(" and rr.resousesetId = r.resourcesetId and rr.roleId in :roleIds");
            // Each link id breaks ties between rows of the same resourceset, so page boundaries
            // stay stable.
            order.append(", rr.id");
        }
        String jpql = select.toString() + from + where;
        // A requested sort replaces the default order entirely, with each property prefixed by the
        // alias r, so only Resourceset properties can be named.
        jpql = pageable.getSort().isSorted() ? QueryUtils.applySorting(jpql, pageable.getSort(), "r") : jpql + order;

        Query contentQuery = entityManager.createQuery(jpql);
        // The count runs over the same joins and carries no order clause, so the total equals the
        // number of joined rows.
        Query countQuery = entityManager.createQuery("select count(r)" + from + where);
        if (packageIds != null) {
            contentQuery.setParameter("packageIds", packageIds);
            countQuery.setParameter("packageIds", packageIds);
        }
        if (roleIds != null) {
            contentQuery.setParameter("roleIds", roleIds);
            countQuery.setParameter("roleIds", roleIds);
        }
        // An unpaged request fetches every row; otherwise the offset is page times size.
        if (pageable.isPaged()) {
            contentQuery.setFirstResult((int) pageable.getOffset());
            contentQuery.setMaxResults(pageable.getPageSize());
        }

        List<Resourceset> content = new ArrayList<>();
        for (Object row : contentQuery.getResultList()) {
            // With no join the select has one item, so the row is the entity itself; wrapping it
            // makes columns[0] valid in every case.
            Object[] columns = row instanceof Object[] ? (Object[]) row : new Object[]{row};
            // Rows of the same resourceset share one managed instance, so the copy keeps each
            // row's link fields apart.
            Resourceset resourceset = copyColumns((Resourceset) columns[0]);
            // next follows the select order: the package id sits at 1 when that join is present,
            // and the role id sits at 1 without it or at 2 with it.
            int next = 1;
            if (packageIds != null) {
                resourceset.setPackageId((Long) columns[next++]);
            }
            if (roleIds != null) {
                resourceset.setRelatedRoleId((Long) columns[next]);
            }
            content.add(resourceset);
        }
        long total = (Long) countQuery.getSingleResult();
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * A fresh object per row, so that two rows of the same resourceset do not share the link
     * fields.
     */
    private static Resourceset copyColumns(Resourceset source) {
        Resourceset copy = new Resourceset();
        copy.setResourcesetId(source.getResourcesetId());
        copy.setResourcesetName(source.getResourcesetName());
        copy.setResourcesetCode(source.getResourcesetCode());
        copy.setAppId(source.getAppId());
        copy.setResourcesetDesc(source.getResourcesetDesc());
        copy.setIsServicePackage(source.getIsServicePackage());
        copy.setStatus(source.getStatus());
        return copy;
    }
}
