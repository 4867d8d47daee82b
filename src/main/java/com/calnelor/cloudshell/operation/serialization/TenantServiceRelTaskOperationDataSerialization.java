/*
 * Binds TenantServiceRel objects to the TENANT_SERVICE_PACKAGE operation target, using the shared
 * base class, so the factory returns this serializer when asked for it.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.TenantServiceRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class TenantServiceRelTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<TenantServiceRel> {

  @Override
  protected Class<TenantServiceRel> getTargetClass() {
    return TenantServiceRel.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.TENANT_SERVICE_PACKAGE;
  }
}
