/*
 * Bundles a task id, a participant type and id, and an adjustment operation into one mutable value
 * created through its builder.
 */
package com.calnelor.cloudshell.designer.role.pojo;

import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.enums.cloudshell.RoleParticipantType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class RoleAdjustment {

    private Long taskId;
    private RoleParticipantType participantType;
    private Long id;
    private DesignSchemeAdjustOperation operation;
}
