/*
 * Maps a role row with seven columns: id, code, name, tenant, type, description and status. As
 * JPA-transient fields it also carries related data: tags, tenant ids, resourcesets and resources
 * as DTOs, relation rows to resourcesets, users, service packages and orgs, a user count, and one
 * user and tenant with a bind date. Those extra fields travel with the object, for example in
 * JSON, and are never written to the table.
 */
package com.calnelor.entity;

import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.tenant.security.core.domain.Tag;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 角色. Only the columns are persisted; the other fields are carried as received.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "role")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Role implements Serializable {

    @Id
    private Long id;

    private String code;

    private String name;

    private Long tenantId;

    private Integer type;

    private String roleDesc;

    private Integer status;

    @Transient
    private Set<Tag> tags;

    @Transient
    private Set<Long> tenantIds;

    /**
     * Holds bare ids, while resourcesets holds DTOs; nothing here keeps the two in step.
     */
    @Transient
    private Set<Long> resourcesetIds;

    @Transient
    private Set<ResourcesetDto> resourcesets;

    @Transient
    private Set<ResourceDto> resources;

    /**
     * Filled by whoever counts the role's users; the entity never computes it.
     */
    @Transient
    private Long userCnt;

    @Transient
    private Boolean defaultBindUser;

    @Transient
    private List<RoleResourcesetRel> roleResourcesetRels;

    @Transient
    private List<RoleUserRel> roleUserRels;

    @Transient
    private List<RoleServicePackage> roleServicePackages;

    @Transient
    private List<RoleOrgRel> roleOrgRels;

    @Transient
    private String appName;

    @Transient
    private String servicePackageName;

    /**
     * Independent of servicePackageName and servicePackages; none of the three is derived from
     * another here.
     */
    @Transient
    private List<String> servicePackageNames;

    @Transient
    private List<ServicePackage> servicePackages;

    @Transient
    private User user;

    @Transient
    private Tenant tenant;

    @Transient
    private Date bindDate;
}
