/*
 * Spring Data repository for service packages, offering CRUD, specification queries and a lookup
 * of which given package codes already exist, each code returned once because of the distinct
 * select.
 */
package com.calnelor.dao;

import com.calnelor.entity.ServicePackage;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface ServicePackageDao extends JpaRepository<ServicePackage, Long>, JpaSpecificationExecutor<ServicePackage> {

    /**
     * @return those of the given codes that some stored package has
     */
    @Query("select distinct p.servicePackageCode from ServicePackage p where p.servicePackageCode in :codes")
    List<String> findServicePackageCodesByServicePackageCodes(@Param("codes") List<String> codes);
}
