package com.calnelor.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 角色与服务包的关系. Only carried inside other objects, never stored here.
 */
@Data
@NoArgsConstructor
public class RoleServicePackage implements Serializable {

    private Long id;

    private Long roleId;

    private Long servicePackageId;
}
