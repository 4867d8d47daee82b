/*
 * Spring Data repository for Resourcesets with Long ids; besides CRUD, it answers which of a list
 * of names already exist, each name returned once because of the distinct select.
 */
package com.calnelor.dao;

import com.calnelor.entity.Resourceset;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface ResourcesetDao extends JpaRepository<Resourceset, Long> {

    /**
     * @return those of the given names that some stored resourceset has
     */
    @Query("select distinct r.resourcesetName from Resourceset r where r.resourcesetName in :names")
    List<String> findResourcesetNamesByNames(@Param("names") List<String> names);
}
