/*
 * Contract for a task runner exposing its id, its status and a way to hand it a task.
 */
package com.calnelor.cloudshell.runner;

import com.calnelor.jooq.tables.pojos.CloudshellTask;

public interface TaskRunner {

  String NO_RUNNER_ID = "-";

  String id();

  TaskRunnerStatus status();

  default boolean isIdle() {
    return TaskRunnerStatus.IDLE == status();
  }

  default boolean isBusy() {
    return TaskRunnerStatus.BUSY == status();
  }

  /**
   * The task argument is not consulted; the answer is the same as isIdle(), so UNKNOWN yields
   * false.
   */
  default boolean canTakeOver(CloudshellTask task) {
    return TaskRunnerStatus.IDLE == status();
  }

  boolean takeOver(CloudshellTask task);

}
