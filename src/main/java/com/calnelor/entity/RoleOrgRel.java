package com.calnelor.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 角色与组织的关系. Only carried inside other objects, never stored here.
 */
@Data
@NoArgsConstructor
public class RoleOrgRel implements Serializable {

    private Long id;

    private Long roleId;

    private Long orgId;
}
