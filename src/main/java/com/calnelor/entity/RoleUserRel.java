/*
 * Maps one row of role_user_rel, which binds a user to a role within a tenant and records the
 * creator's id and name and the creation time. Unknown JSON properties are ignored on read, and
 * the id must be set by the caller.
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
 * 用户与角色的关系.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "role_user_rel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleUserRel implements Serializable {

    @Id
    private Long id;

    private Long roleId;

    private Long userId;

    private Long tenantId;

    private String createrId;

    private String createrName;

    private Date createTime;
}
