/*
 * Binds Account objects to the ACCOUNT operation target, so the factory returns this serializer
 * when asked for that target.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.entity.Account;
import com.calnelor.enums.cloudshell.TaskOperationTarget;

public class AccountTaskOperationDataSerialization extends AbstractTaskOperationDataSerialization<Account> {

  @Override
  public TaskOperationTarget target() {
    return TaskOperationTarget.ACCOUNT;
  }

  @Override
  protected Class<Account> getTargetClass() {
    return Account.class;
  }

}
