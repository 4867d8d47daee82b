/*
 * Binds ServiceResourcesetRel objects to the CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET operation
 * target, using the shared base class for byte conversion, so the factory returns this serializer
 * for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class ServiceResourcesetRelTaskOperationDataSerialization
    extends AbstractTaskOperationDataSerialization<ServiceResourcesetRel> {

  @Override
  protected Class<ServiceResourcesetRel> getTargetClass() {
    return ServiceResourcesetRel.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET;
  }

}
