/*
 * Copies the task id, target tenant code and name, and status from a list request into a query
 * made with the query's builder. A null request gives a null query instead of an empty one.
 */
package com.calnelor.cloudshell.service.mapstruct;

import com.calnelor.domain.cloudshell.TaskListRequest;
import com.calnelor.repository.cloudshell.query.CloudShellTaskQuery;

public class CloudShellTaskListRequestMapperImpl implements CloudShellTaskListRequestMapper {

    @Override
    public CloudShellTaskQuery queryFromRequest(TaskListRequest request) {
        if ( request == null ) {
            return null;
        }

        // Query properties not copied below are never set here, so they keep whatever the builder
        // leaves by default.
        CloudShellTaskQuery.CloudShellTaskQueryBuilder cloudShellTaskQuery = CloudShellTaskQuery.builder();

        cloudShellTaskQuery.taskId( request.getTaskId() );
        cloudShellTaskQuery.targetTenantCode( request.getTargetTenantCode() );
        cloudShellTaskQuery.targetTenantName( request.getTargetTenantName() );
        cloudShellTaskQuery.status( request.getStatus() );

        return cloudShellTaskQuery.build();
    }
}
