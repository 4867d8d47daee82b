/*
 * Contract for converting one operation payload type to and from a ByteBuffer, tagged with the
 * target the factory matches on.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.enums.cloudshell.TaskOperationTarget;

import java.nio.ByteBuffer;

public interface TaskOperationDataSerialization<T> {

  ByteBuffer serialize(T target);
  T deserialize(ByteBuffer data);

  /**
   * Implementations that do not override this report UNKNOWN.
   */
  default TaskOperationTarget target() {
    return TaskOperationTarget.UNKNOWN;
  }

}
