/*
 * Serializable summary of a resource, holding its id, code and name.
 */
package com.calnelor.domain.resource;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 资源摘要.
 */
@Data
@NoArgsConstructor
public class ResourceDto implements Serializable {

    private Long resourceId;

    private String resourceCode;

    private String resourceName;
}
