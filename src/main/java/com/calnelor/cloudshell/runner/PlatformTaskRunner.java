/*
 * Base runner that guards task hand-off with a volatile BUSY/IDLE status and identifies each
 * instance by a random id. Subclasses supply the actual work in doTakeOver, while takeOver manages
 * the status around it.
 */
package com.calnelor.cloudshell.runner;

import com.calnelor.jooq.tables.pojos.CloudshellTask;

import java.util.Objects;
import java.util.UUID;

public abstract class PlatformTaskRunner implements TaskRunner {

  /**
   * A random UUID with its dashes removed, giving a 32-character hex string.
   */
  private final String id = UUID.randomUUID().toString().replace("-", "");

  private volatile TaskRunnerStatus status = TaskRunnerStatus.IDLE;

  @Override
  public String id() {
    return id;
  }

  @Override
  public TaskRunnerStatus status() {
    return status;
  }

  @Override
  public boolean takeOver(CloudshellTask task) {
    // Only BUSY rejects a task, so a runner in UNKNOWN status may still take one.
    if (isBusy()) {
      return false;
    }
    // Status is set before the subclass runs, so other callers see the runner as busy during
    // doTakeOver.
    busy();
    try {
      // On success the runner stays BUSY; it returns to IDLE only when something later calls
      // idle().
      if (doTakeOver(task)) {
        return true;
      }
      idle();
      return false;
    } catch (Throwable ex) {
      // Any failure restores IDLE before rethrowing, wrapped as a RuntimeException keeping the
      // original message and cause.
      idle();
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  protected abstract boolean doTakeOver(CloudshellTask task);

  protected void busy() {
    changeStatus(TaskRunnerStatus.BUSY);
  }

  protected void idle() {
    changeStatus(TaskRunnerStatus.IDLE);
  }

  protected TaskRunnerStatus changeStatus(TaskRunnerStatus newStatus) {
    TaskRunnerStatus oldStatus = status;
    this.status = newStatus;
    return oldStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PlatformTaskRunner)) {
      return false;
    }
    PlatformTaskRunner that = (PlatformTaskRunner) o;
    // Equality rests on the random id alone, so distinct instances are unequal in practice.
    return Objects.equals(id, that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }
}
