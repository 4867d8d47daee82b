/*
 * Spring Data CRUD repository for User rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.User;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UserDao extends JpaRepository<User, Long> {
}
