/*
 * Maps one row of org_user_rel, which places a user in an OrgStruct within a tenant and records
 * who created the link and when; unknown JSON properties are ignored on read.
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
import java.util.Date;

/**
 * 用户与组织的关系.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "org_user_rel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgUserRel implements Serializable {

    @Id
    private Long id;

    private Long tenantId;

    private Long userId;

    private Long orgStructId;

    /**
     * Stored as a plain Integer; this entity gives its values no meaning.
     */
    private Integer relType;

    private String createrId;

    private String createrName;

    private Date createTime;
}
