/*
 * Spring Data CRUD repository for Resource rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.Resource;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ResourceDao extends JpaRepository<Resource, Long> {
}
