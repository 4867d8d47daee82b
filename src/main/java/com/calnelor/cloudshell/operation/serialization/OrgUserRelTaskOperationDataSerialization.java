/*
 * Binds OrgUserRel objects to the USER_ORG_REL operation target, so the factory returns this
 * serializer when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.OrgUserRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class OrgUserRelTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<OrgUserRel> {

  @Override
  protected Class<OrgUserRel> getTargetClass() {
    return OrgUserRel.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.USER_ORG_REL;
  }

}
