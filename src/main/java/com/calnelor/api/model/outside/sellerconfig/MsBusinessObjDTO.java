/*
 * Holds one entry of MsGroupTypeDTO.metaList from the seller-config metadata call: a field's name,
 * display name and allowed enum values. Unknown JSON fields are skipped on read.
 */
package com.calnelor.api.model.outside.sellerconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One extension field of a group, with its enum values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MsBusinessObjDTO {
    private String fieldName;
    private String fieldDisplayName;
    private List<MsEnumBeanDTO> fieldEnumValue;
}
