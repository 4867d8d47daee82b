/*
 * Runner states with integer codes and a lookup from code to constant.
 */
package com.calnelor.cloudshell.runner;

import java.util.stream.Stream;

public enum TaskRunnerStatus {

  UNKNOWN(0), BUSY(1), IDLE(2);

  private int value;

  TaskRunnerStatus(int value) {
    this.value = value;
  }

  public int value() {
    return this.value;
  }

  /**
   * Unknown codes fall back to UNKNOWN, e.g. 1 gives BUSY and 5 gives UNKNOWN.
   */
  public static TaskRunnerStatus getInstance(int value) {
    return Stream.of(TaskRunnerStatus.values())
        .filter(v -> v.value() == value)
        .findFirst()
        .orElse(UNKNOWN);
  }

}
