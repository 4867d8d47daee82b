/*
 * Binds OrgStruct objects to the ORGANIZATION operation target, so the factory returns this
 * serializer when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.OrgStruct;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class OrgStructTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<OrgStruct> {

  @Override
  protected Class<OrgStruct> getTargetClass() {
    return OrgStruct.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.ORGANIZATION;
  }

}
