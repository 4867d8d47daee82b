/*
 * Binds ResourcesetResourceRel objects to the RESOURCE_SET_RESOURCE_CODE operation target, using
 * the shared base class for byte conversion, so the factory returns this serializer for that
 * target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class ResourcesetResourceRelTaskOperationDataSerialization extends
    AbstractTaskOperationDataSerialization<ResourcesetResourceRel> {

  @Override
  protected Class<ResourcesetResourceRel> getTargetClass() {
    return ResourcesetResourceRel.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.RESOURCE_SET_RESOURCE_CODE;
  }
}
