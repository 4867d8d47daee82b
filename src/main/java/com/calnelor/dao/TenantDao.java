package com.calnelor.dao;

import com.calnelor.entity.Tenant;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import java.util.Set;

public interface TenantDao extends JpaRepository<Tenant, Long>, JpaSpecificationExecutor<Tenant> {

    /**
     * @return the tenant with this code, or null
     */
    Tenant findByTenantCode(String tenantCode);

    /**
     * @return a new mutable set, empty when no tenant has this name
     */
    Set<Tenant> findTenantsByTenantName(String tenantName);
}
