/*
 * Carries one adjustment request: a task id, the id of the item being adjusted, and the operation
 * to apply.
 */
package com.calnelor.cloudshell.designer.org.pojo;

import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
public class OrgAdjustment {
    private Long taskId;
    private Long id;
    private DesignSchemeAdjustOperation operation;
}
