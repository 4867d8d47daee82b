/*
 * Turns a list of items into task operations of type SAVE and passes them to a consumer in
 * batches. Each item gets its own operation with a generated id, the given task id and target, and
 * the item's serialized bytes. A polymerizer collects the operations and hands full batches to the
 * consumer. A last clean call hands over whatever is still held, so every operation reaches the
 * consumer once the method returns.
 */
package com.calnelor.cloudshell.designer.utils;

import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.utils.polymerizer.Polymerizer;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;

import java.util.List;
import java.util.function.Consumer;

public class OperationUtils {
    /**
     * For an empty list no operation is built, and only the final clean call runs.
     */
    public static <T> void buildOpertions(final long taskId, List<T> allContent, Polymerizer<CloudshellTaskOperation> polymerizer, Consumer<CloudshellTaskOperation> consumer, TaskOperationDataSerialization<T> serialization, TaskOperationTarget operationTarget) {
        allContent.forEach(content -> {
            final CloudshellTaskOperation taskOperation = new CloudshellTaskOperation();
            // Every operation gets its own generated id, even when two items serialize to the same
            // bytes.
            taskOperation.setId(SnowflakeGenerator.id(CloudshellTaskOperation.class));
            taskOperation.setTaskId(taskId);
            taskOperation.setTarget(operationTarget);
            taskOperation.setOperation(TaskOperationType.SAVE);
            taskOperation.setData(serialization.serialize(content).array());
            // The callback only runs when the polymerizer hands over a batch, so operations may
            // stay held here until later items or the clean call below.
            polymerizer.polymerize(taskOperation, batch -> batch.forEach(consumer));

        });
        // flush whatever is still buffered in the polymerizer
        polymerizer.clean(batch -> batch.forEach(consumer));
    }
}
