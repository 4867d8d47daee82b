/*
 * Chooses a handler from the list given at construction: the first whose supportTarget equals the
 * requested target. An empty Optional means no handler claims that target.
 */
package com.calnelor.cloudshell.operation;

import com.calnelor.enums.cloudshell.TaskOperationTarget;

import java.util.List;
import java.util.Optional;

public class TaskOperationFactory {

    private List<TaskOperation> operations;

    public TaskOperationFactory(List<TaskOperation> operations) {
        this.operations = operations;
    }

    public Optional<TaskOperation> getOperation(TaskOperationTarget target){
        return operations.stream().filter(o -> o.supportTarget().equals(target)).findFirst();
    }
}
