/*
 * Maps a tenant row with code, name and status, and gives tenants an identity by tenantId so they
 * can be compared and kept in hash-based collections.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * 租户. Two tenants are equal when they have the same tenantId.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "tenant")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant implements Serializable {

    @Id
    private Long tenantId;

    private String tenantCode;

    private String tenantName;

    private Integer status;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tenant)) {
            return false;
        }
        // Two distinct tenants with null ids are never equal, even when their codes match, so an
        // unsaved tenant equals only itself.
        return tenantId != null && tenantId.equals(((Tenant) o).tenantId);
    }

    @Override
    public int hashCode() {
        // A null id falls back to the identity hash, which agrees with equals. Setting tenantId
        // after the object sits in a HashSet changes its hash and strands the entry.
        return tenantId != null ? tenantId.hashCode() : System.identityHashCode(this);
    }
}
