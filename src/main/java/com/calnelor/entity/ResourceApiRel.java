package com.calnelor.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 资源与接口的关系. Only carried inside other objects, never stored here.
 */
@Data
@NoArgsConstructor
public class ResourceApiRel implements Serializable {

    private Long id;

    private Long resourceId;

    private Long apiId;
}
