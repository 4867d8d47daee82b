package com.calnelor.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 公司与服务包的关系. Only carried inside other objects, never stored here.
 */
@Data
@NoArgsConstructor
public class CompanyServiceRel implements Serializable {

    private Long id;

    private Long companyId;

    private Long servicePackageId;
}
