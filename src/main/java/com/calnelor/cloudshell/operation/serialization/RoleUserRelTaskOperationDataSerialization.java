/*
 * Binds RoleUserRel objects to the USER_ROLE_REL operation target, using the shared base class, so
 * the factory returns this serializer when asked for it.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.RoleUserRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class RoleUserRelTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<RoleUserRel> {

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.USER_ROLE_REL;
  }

  @Override
  protected Class<RoleUserRel> getTargetClass() {
    return RoleUserRel.class;
  }

}
