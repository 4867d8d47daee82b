/*
 * Spring Data CRUD repository for TenantServiceRel rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantServiceRel;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantServiceRelDao extends JpaRepository<TenantServiceRel, Long> {
}
