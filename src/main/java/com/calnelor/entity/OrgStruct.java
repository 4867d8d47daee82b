package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;

/**
 * 组织. Two orgs are equal when they have the same orgId. company, tenantCode and taxNum are not
 * columns: the org queries fill them from the org's company and tenant.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "org_struct")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgStruct implements Serializable {

    @Id
    private Long orgId;

    private Long tenantId;

    private String orgName;

    private String orgCode;

    /**
     * Holds an int token of OrgType.
     */
    private String orgType;

    private Long parentId;

    /**
     * Ancestor path ending with the org's own id, each id followed by the separator.
     */
    private String parentIds;

    private Long companyId;

    private Integer status;

    @Transient
    private Company company;

    @Transient
    private String tenantCode;

    /**
     * Tax number of the org's company.
     */
    @Transient
    private String taxNum;

    /**
     * Same as {@link #getOrgId()}.
     */
    @JsonIgnore
    public Long getId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgStruct)) {
            return false;
        }
        return orgId != null && orgId.equals(((OrgStruct) o).orgId);
    }

    @Override
    public int hashCode() {
        return orgId != null ? orgId.hashCode() : System.identityHashCode(this);
    }
}
