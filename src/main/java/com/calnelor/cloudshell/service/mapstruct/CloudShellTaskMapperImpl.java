/*
 * Converts a stored task record into a response, and a create request into a new task record with
 * no id. Both methods return null for null input.
 */
package com.calnelor.cloudshell.service.mapstruct;

import com.calnelor.domain.cloudshell.CreateTaskRequest;
import com.calnelor.domain.cloudshell.TaskResponse;
import com.calnelor.jooq.tables.pojos.CloudshellTask;

import java.time.ZoneOffset;
import java.util.Date;

public class CloudShellTaskMapperImpl implements CloudShellTaskMapper {

    @Override
    public TaskResponse from(CloudshellTask task) {
        if ( task == null ) {
            return null;
        }

        TaskResponse.TaskResponseBuilder taskResponse = TaskResponse.builder();

        taskResponse.taskId( task.getId() );
        taskResponse.description( task.getDescription() );
        taskResponse.targetTenantCode( task.getTargetTenantCode() );
        taskResponse.targetTenantName( task.getTargetTenantName() );
        taskResponse.status( task.getStatus() );
        // The stored create time carries no zone, so it is read as UTC; a stored 10:00 becomes the
        // instant 10:00Z, then a Date. A null time leaves createTime unset.
        if ( task.getCreateTime() != null ) {
            taskResponse.createTime( Date.from( task.getCreateTime().toInstant( ZoneOffset.UTC ) ) );
        }

        return taskResponse.build();
    }

    @Override
    public CloudshellTask from(CreateTaskRequest request) {
        if ( request == null ) {
            return null;
        }

        // Only the description and the source and target tenant codes and names are copied. Id,
        // status and create time stay unset on the new record.
        CloudshellTask cloudshellTask = new CloudshellTask();

        cloudshellTask.setDescription( request.getDescription() );
        cloudshellTask.setSourceTenantCode( request.getSourceTenantCode() );
        cloudshellTask.setSourceTenantName( request.getSourceTenantName() );
        cloudshellTask.setTargetTenantCode( request.getTargetTenantCode() );
        cloudshellTask.setTargetTenantName( request.getTargetTenantName() );

        return cloudshellTask;
    }
}
