/*
 * Spring Data CRUD repository for RoleUserRel rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.RoleUserRel;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleUserRelDao extends JpaRepository<RoleUserRel, Long> {
}
