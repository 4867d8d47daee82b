/*
 * Binds Company objects to the COMPANY operation target, so the factory returns this serializer
 * when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.Company;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class CompanyTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<Company> {

  @Override
  protected Class<Company> getTargetClass() {
    return Company.class;
  }

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.COMPANY;
  }

}
