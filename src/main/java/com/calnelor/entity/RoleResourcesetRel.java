package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * 角色与资源集的关系. The property keeps the callers' spelling resousesetId; the column is
 * resourceset_id. The id is generated on insert when the caller left it null.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "role_resourceset_rel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleResourcesetRel implements Serializable {

    @Id
    private Long id;

    private Long roleId;

    @Column(name = "resourceset_id")
    private Long resousesetId;

    @PrePersist
    void assignId() {
        if (id == null) {
            id = SnowflakeGenerator.id(RoleResourcesetRel.class);
        }
    }
}
