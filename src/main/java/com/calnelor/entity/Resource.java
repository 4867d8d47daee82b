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

/**
 * 资源 (resource code). resourcesetId is not a column: a query by resourceset fills it with the
 * resourceset of the relation row.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "resource")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource implements Serializable {

    @Id
    private Long resourceId;

    private String resourceName;

    private String resourceCode;

    private Long appId;

    private Long parentId;

    private Integer resourcePlatform;

    private Integer resourceType;

    private Boolean isServicePackage;

    private Integer status;

    @Transient
    private Long resourcesetId;

    @Transient
    private String appName;

    @Transient
    private String parentName;

    /**
     * Not read here; carried as received.
     */
    @Transient
    private Object app;

    @Transient
    private List<ResourcesetResourceRel> resourcesetResourceRels;

    @Transient
    private List<ResourceApiRel> resourceApiRels;

    @Transient
    private List<Resource> children;
}
