/*
 * Binds User objects to the USER operation target, so the factory returns this serializer when
 * asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.User;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class UserTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<User> {

  @Override
  protected Class<User> getTargetClass() {
    return User.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.USER;
  }

}
