/*
 * Spring Data CRUD repository for Company rows with Long ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.Company;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CompanyDao extends JpaRepository<Company, Long> {
}
