/*
 * Binds Resource objects to the RESOURCE_CODE operation target, so the factory returns this
 * serializer when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.Resource;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class ResourceTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<Resource> {

  @Override
  protected Class<Resource> getTargetClass() {
    return Resource.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.RESOURCE_CODE;
  }

}
