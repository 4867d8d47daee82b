/*
 * Maps a service_package row holding code, name, app, description and status. It also carries
 * transient related data: the app name, resourceset DTOs, and the relation rows that tie the
 * package to resourcesets, companies and tenants. Only the columns are stored, so this entity
 * never writes the relation lists back.
 */
package com.calnelor.entity;

import com.calnelor.domain.resource.ResourcesetDto;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 服务包.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "service_package")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServicePackage implements Serializable {

    /**
     * Assigned by the caller; no generation hook here, unlike ServiceResourcesetRel.
     */
    @Id
    private Long servicePackageId;

    private String servicePackageCode;

    private String servicePackageName;

    private Long appId;

    private String servicePackageDesc;

    private Integer status;

    @Transient
    private String appName;

    /**
     * Not read here; carried as received.
     */
    @Transient
    private Object app;

    @Transient
    private Set<ResourcesetDto> resourcesets;

    @Transient
    private List<ServiceResourcesetRel> serviceResourcesetRels;

    @Transient
    private List<CompanyServiceRel> companyServiceRels;

    @Transient
    private List<TenantServiceRel> tenantServiceRels;
}
