/*
 * Serializable summary of a resourceset, holding its id, code and name, with Lombok accessors.
 */
package com.calnelor.domain.resource;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 资源集摘要.
 */
@Data
@NoArgsConstructor
public class ResourcesetDto implements Serializable {

    private Long resourcesetId;

    private String resourcesetCode;

    private String resourcesetName;
}
