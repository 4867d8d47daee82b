/*
 * Binds ServicePackage objects to the CUSTOMIZATION_SERVICE_PACKAGE operation target, using the
 * shared base class, so the factory returns this serializer when asked for it.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.ServicePackage;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class ServicePackageTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<ServicePackage> {

  @Override
  protected Class<ServicePackage> getTargetClass() {
    return ServicePackage.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE;
  }

}
