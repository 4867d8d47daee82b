/*
 * One entry of MsBusinessObjDTO.fieldEnumValue, holding a value, a code and a display text; JSON
 * fields beyond these three are ignored on read.
 */
package com.calnelor.api.model.outside.sellerconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One enum value of an extension field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MsEnumBeanDTO {
    private String value;
    private String code;
    private String text;
}
