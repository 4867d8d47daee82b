/*
 * Finds stored resourceset-resource links that may duplicate given ones. The default method
 * gathers the two id sets from the input, and one JPQL query returns the matching id pairs as DTOs
 * built in the select. Each column is matched on its own, so the caller must filter out cross
 * pairs.
 */
package com.calnelor.dao;

import com.calnelor.dto.resource.ResourceSetResourceOperationDTO;
import com.calnelor.entity.ResourcesetResourceRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public interface ResourcesetResourceRelDao extends JpaRepository<ResourcesetResourceRel, Long> {

    /**
     * Stored (resourceId, resourcesetId) pairs whose ids both occur among the given relations. The
     * caller compares the exact pairs.
     */
    default List<ResourceSetResourceOperationDTO> findAllByMainInfo(List<ResourcesetResourceRel> rels) {
        // Null ids are dropped so they never reach the in clause.
        Set<Long> resourceIds = rels.stream().map(ResourcesetResourceRel::getResourceId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> resourcesetIds = rels.stream().map(ResourcesetResourceRel::getResourcesetId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // If either set is empty, no stored pair can match, so the query is skipped.
        if (resourceIds.isEmpty() || resourcesetIds.isEmpty()) {
            return new ArrayList<>();
        }
        // For example, input (1,10) and (2,20) queries ids {1,2} with {10,20}, so a stored (1,20)
        // also comes back.
        return selectPairs(resourceIds, resourcesetIds);
    }

    @Query("select new com.calnelor.dto.resource.ResourceSetResourceOperationDTO(r.resourceId, r.resourcesetId)"
            + " from ResourcesetResourceRel r where r.resourceId in :resourceIds and r.resourcesetId in :resourcesetIds")
    List<ResourceSetResourceOperationDTO> selectPairs(@Param("resourceIds") Collection<Long> resourceIds,
                                                      @Param("resourcesetIds") Collection<Long> resourcesetIds);
}
