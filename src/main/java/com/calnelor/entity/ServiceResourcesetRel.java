/*
 * Maps one row of service_resourceset_rel, which links one service package to one resourceset.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * 服务包与资源集的关系. The id is generated on insert when the caller left it null.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "service_resourceset_rel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResourcesetRel implements Serializable {

    @Id
    private Long id;

    private Long servicePackageId;

    private Long resourcesetId;

    /**
     * JPA runs this just before the insert, so a rel saved without an id still gets a primary key;
     * an id the caller set is left as it is.
     */
    @PrePersist
    void assignId() {
        if (id == null) {
            // The id comes from SnowflakeGenerator, keyed by this class.
            id = SnowflakeGenerator.id(ServiceResourcesetRel.class);
        }
    }
}
