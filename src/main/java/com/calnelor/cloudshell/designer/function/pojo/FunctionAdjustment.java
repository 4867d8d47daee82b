/*
 * Carries one adjustment request: the task id, a participant type and id, and the operation, built
 * through the Lombok builder.
 */
package com.calnelor.cloudshell.designer.function.pojo;

import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.enums.cloudshell.FunctionParticipantType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class FunctionAdjustment {

    private Long taskId;
    private FunctionParticipantType participantType;
    private Long id;
    private DesignSchemeAdjustOperation operation;
}
