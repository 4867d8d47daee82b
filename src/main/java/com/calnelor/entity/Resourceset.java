package com.calnelor.entity;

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
 * 资源集. packageId and relatedRoleId are not columns: a query by package or by role fills them
 * with the package or role of the relation row.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "resourceset")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resourceset implements Serializable {

    @Id
    private Long resourcesetId;

    private String resourcesetName;

    private String resourcesetCode;

    private Long appId;

    private String resourcesetDesc;

    private Boolean isServicePackage;

    private Integer status;

    @Transient
    private Long packageId;

    @Transient
    private Long relatedRoleId;

    @Transient
    private String resourceCode;

    @Transient
    private String appName;

    /**
     * Not read here; carried as received.
     */
    @Transient
    private Object app;

    @Transient
    private List<Long> resourceIds;

    @Transient
    private List<String> resourceCodes;

    @Transient
    private List<RoleResourcesetRel> roleResourcesetRels;

    @Transient
    private List<ResourcesetResourceRel> resourcesetResourceRels;

    @Transient
    private List<ServiceResourcesetRel> serviceResourcesetRels;

    @Transient
    private Set<Resource> resources;
}
