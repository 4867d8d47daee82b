/*
 * Binds Role objects to the ROLE operation target, so the factory returns this serializer when
 * asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.Role;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class RoleTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<Role> {

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.ROLE;
  }

  @Override
  protected Class<Role> getTargetClass() {
    return Role.class;
  }

}
