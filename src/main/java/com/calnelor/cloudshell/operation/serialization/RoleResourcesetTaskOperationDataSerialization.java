/*
 * Binds RoleResourcesetRel objects to the ROLE_RESOURCE_SET operation target, using the shared
 * base class for byte conversion, so the factory returns this serializer.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class RoleResourcesetTaskOperationDataSerialization extends
    AbstractTaskOperationDataSerialization<RoleResourcesetRel> {

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.ROLE_RESOURCE_SET;
  }

  @Override
  protected Class<RoleResourcesetRel> getTargetClass() {
    return RoleResourcesetRel.class;
  }
}
