/*
 * Spring Data CRUD repository for RoleResourcesetRel rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.RoleResourcesetRel;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleResourcesetRelDao extends JpaRepository<RoleResourcesetRel, Long> {
}
