/*
 * Binds Resourceset objects to the RESOURCE_SET operation target, so the factory returns this
 * serializer when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.Resourceset;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class ResourcesetTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<Resourceset> {

  @Override
  protected Class<Resourceset> getTargetClass() {
    return Resourceset.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.RESOURCE_SET;
  }
}
