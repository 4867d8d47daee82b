/*
 * Spring Data CRUD repository for OrgUserRel rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgUserRel;
import org.springframework.data.jpa.repository.JpaRepository;

public interface OrgUserRelDao extends JpaRepository<OrgUserRel, Long> {
}
