/*
 * Pages resources from the local database with JPQL built by hand, filtered by resourceset links
 * and by resource codes. page grows the select, from, where and order clauses together. It then
 * runs a content query and a count query over the same from and where. Each row becomes a fresh
 * Resource, with the link's resourcesetId copied on when the join is present.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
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
 * 本地资源查询.
 */
@Service
public class ResourceService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * resourcesetIds: one row per resourceset link of a listed resourceset, with resourcesetId set
     * (a resource in two listed resourcesets comes twice, as separate objects); resourceCodes: code
     * in the set. A null field does not filter, an empty set matches nothing. An unsorted page is
     * ordered by resourceId, then by link.
     */
    public Page<Resource> page(ResourceModel.Request.Query query, Pageable pageable) {
        Collection<Long> resourcesetIds = query.getResourcesetIds();
        Collection<String> resourceCodes = query.getResourceCodes();
        // An empty set matches nothing, so an empty page with total 0 is returned at once and
        // neither query runs.
        if ((resourcesetIds != null && resourcesetIds.isEmpty()) || (resourceCodes != null && resourceCodes.isEmpty())) {
            return new PageImpl<>(new ArrayList<>(), pageable, 0);
        }
        StringBuilder select = new StringBuilder("select r");
        StringBuilder from = new StringBuilder(" from Resource r");
        // The always-true start lets each later filter begin with " and" whatever came before it.
        StringBuilder where = new StringBuilder(" where 1 = 1");
        StringBuilder order = new StringBuilder(" order by r.resourceId");
        // The join yields one row per matching link: resource 3 linked to sets 7 and 9, queried
        // with {7, 9}, gives rows (3, 7) and (3, 9), and a count of 2.
        if (resourcesetIds != null) {
            select.append(", rel.resourcesetId");
            from.append(", ResourcesetResourceRel rel");
            where.append(" and rel.resourceId = r.resourceId and rel.resourcesetId in :resourcesetIds");
            // The link id breaks ties between rows of the same resource, so page boundaries stay
            // stable across calls.
            order.append(", rel.id");
        }
        if (resourceCodes != null) {
            where.append(" and r.resourceCode in :resourceCodes");
        }
        // The order clause is kept out of from and where, so the count query built from those two
        // carries no ordering.
        String jpql = select.toString() + from + where;
        // A requested sort replaces the default order entirely, with each property prefixed by the
        // alias r, so it can only name Resource properties.
        jpql = pageable.getSort().isSorted() ? QueryUtils.applySorting(jpql, pageable.getSort(), "r") : jpql + order;

        Query contentQuery = entityManager.createQuery(jpql);
        // The count runs over the same join, so the total counts link rows and agrees with the
        // number of content rows.
        Query countQuery = entityManager.createQuery("select count(r)" + from + where);
        if (resourcesetIds != null) {
            contentQuery.setParameter("resourcesetIds", resourcesetIds);
            countQuery.setParameter("resourcesetIds", resourcesetIds);
        }
        if (resourceCodes != null) {
            contentQuery.setParameter("resourceCodes", resourceCodes);
            countQuery.setParameter("resourceCodes", resourceCodes);
        }
        // An unpaged request fetches every row; otherwise the offset is page times size, e.g. page
        // 2 of size 20 skips 40 rows.
        if (pageable.isPaged()) {
            contentQuery.setFirstResult((int) pageable.getOffset());
            contentQuery.setMaxResults(pageable.getPageSize());
        }

        List<Resource> content = new ArrayList<>();
        for (Object row : contentQuery.getResultList()) {
            // With no join the select has one item, so each row is the Resource itself rather than
            // an array; wrapping it lets columns[0] be read either way.
            Object[] columns = row instanceof Object[] ? (Object[]) row : new Object[]{row};
            // In one persistence context both rows of the same resource return the same managed
            // instance, so the copy keeps each row's resourcesetId apart.
            Resource resource = copyColumns((Resource) columns[0]);
            if (resourcesetIds != null) {
                resource.setResourcesetId((Long) columns[1]);
            }
            content.add(resource);
        }
        long total = (Long) countQuery.getSingleResult();
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * A fresh object per row, so that two rows of the same resource do not share resourcesetId.
     */
    private static Resource copyColumns(Resource source) {
        Resource copy = new Resource();
        copy.setResourceId(source.getResourceId());
        copy.setResourceName(source.getResourceName());
        copy.setResourceCode(source.getResourceCode());
        copy.setAppId(source.getAppId());
        copy.setParentId(source.getParentId());
        copy.setResourcePlatform(source.getResourcePlatform());
        copy.setResourceType(source.getResourceType());
        copy.setIsServicePackage(source.getIsServicePackage());
        copy.setStatus(source.getStatus());
        return copy;
    }
}
