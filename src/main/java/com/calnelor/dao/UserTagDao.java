/*
 * Spring Data CRUD repository for UserTag rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.UserTag;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UserTagDao extends JpaRepository<UserTag, Long> {
}
