/*
 * Binds UserTag objects to the USER_TAG operation target, so the factory returns this serializer
 * when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.UserTag;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class UserTagTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<UserTag> {

  @Override
  protected Class<UserTag> getTargetClass() {
    return UserTag.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.USER_TAG;
  }

}
