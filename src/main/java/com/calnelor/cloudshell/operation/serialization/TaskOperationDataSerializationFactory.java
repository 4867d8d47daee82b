/*
 * Picks the serializer whose target() matches a requested TaskOperationTarget from a list supplied
 * at construction.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.enums.cloudshell.TaskOperationTarget;

import java.util.Collections;
import java.util.List;

public class TaskOperationDataSerializationFactory {

  private List<TaskOperationDataSerialization> serializationList;

  public TaskOperationDataSerializationFactory(
      List<TaskOperationDataSerialization> serializationList) {
    this.serializationList = serializationList;
    // A null list becomes an empty one, so lookups fail on the missing match rather than on a null
    // list.
    if (this.serializationList == null) {
      this.serializationList = Collections.emptyList();
    }
  }

  public TaskOperationDataSerialization getTaskOperationDataSerialization(TaskOperationTarget target) {
    // The first matching entry wins when several share a target; with no match, Optional.get()
    // throws NoSuchElementException, including for every target when the list is empty.
    return serializationList.stream()
        .filter(s -> s.target() == target)
        .findFirst()
        .get();
  }

}
