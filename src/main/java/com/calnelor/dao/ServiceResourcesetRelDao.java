/*
 * Finds stored package-resourceset links that may duplicate given ones: the default method
 * collects the non-null package and resourceset ids, and a derived query matches each column
 * against its own set.
 */
package com.calnelor.dao;

import com.calnelor.entity.ServiceResourcesetRel;
import org.springframework.data.jpa.repository.JpaRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public interface ServiceResourcesetRelDao extends JpaRepository<ServiceResourcesetRel, Long> {

    /**
     * Stored relations whose package id and resourceset id both occur among the given relations.
     * The caller compares the exact pairs.
     */
    default List<ServiceResourcesetRel> findAllByMainInfo(List<ServiceResourcesetRel> rels) {
        Set<Long> packageIds = rels.stream().map(ServiceResourcesetRel::getServicePackageId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> resourcesetIds = rels.stream().map(ServiceResourcesetRel::getResourcesetId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // An empty side means nothing can match, so the query is skipped.
        if (packageIds.isEmpty() || resourcesetIds.isEmpty()) {
            return new ArrayList<>();
        }
        // For example, input (1,5) and (2,6) also returns a stored (1,6), because the columns are
        // matched independently.
        return findAllByServicePackageIdInAndResourcesetIdIn(packageIds, resourcesetIds);
    }

    List<ServiceResourcesetRel> findAllByServicePackageIdInAndResourcesetIdIn(Collection<Long> servicePackageIds,
                                                                            Collection<Long> resourcesetIds);
}
