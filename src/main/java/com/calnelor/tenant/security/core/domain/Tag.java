package com.calnelor.tenant.security.core.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A name/value tag attached to a role.
 */
@Data
@NoArgsConstructor
public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagName;
    private String tagValue;
}
