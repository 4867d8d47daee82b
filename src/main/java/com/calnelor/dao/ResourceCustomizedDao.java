package com.calnelor.dao;

import com.calnelor.entity.Resource;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resource lookups that Spring Data cannot derive.
 */
@Repository
public class ResourceCustomizedDao {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Stored resources whose code and app id both occur among the given resources. The caller
     * compares the exact (appId, resourceCode) pairs.
     */
    public List<Resource> findAllByAppIdAndResourceCodes(List<Resource> resources) {
        Set<String> codes = resources.stream().map(Resource::getResourceCode)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> appIds = resources.stream().map(Resource::getAppId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        if (codes.isEmpty() || appIds.isEmpty()) {
            return new ArrayList<>();
        }
        return entityManager.createQuery(
                        "select r from Resource r where r.resourceCode in :codes and r.appId in :appIds", Resource.class)
                .setParameter("codes", codes)
                .setParameter("appIds", appIds)
                .getResultList();
    }
}
