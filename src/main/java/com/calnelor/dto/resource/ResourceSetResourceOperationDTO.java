package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A stored resourceset-resource pair, as looked up by the relation's two ids.
 */
@Data
@AllArgsConstructor
public class ResourceSetResourceOperationDTO {

    private Long resourceId;

    private Long resourcesetId;
}
