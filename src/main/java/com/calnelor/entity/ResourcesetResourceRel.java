/*
 * Maps one row of resourceset_resource_rel, which links one resourceset to one resource.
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
 * 资源集与资源的关系. The id is generated on insert when the caller left it null.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "resourceset_resource_rel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourcesetResourceRel implements Serializable {

    @Id
    private Long id;

    private Long resourcesetId;

    private Long resourceId;

    /**
     * JPA runs this just before the insert, so a rel saved without an id still gets a primary key,
     * while an id the caller already set is kept unchanged.
     */
    @PrePersist
    void assignId() {
        if (id == null) {
            // The id comes from SnowflakeGenerator, keyed by this class.
            id = SnowflakeGenerator.id(ResourcesetResourceRel.class);
        }
    }
}
