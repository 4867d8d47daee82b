/*
 * Declares the conversion from a task-list request to a repository task query. Any query property
 * with no matching request property is ignored rather than reported.
 */
package com.calnelor.cloudshell.service.mapstruct;

import com.calnelor.domain.cloudshell.TaskListRequest;
import com.calnelor.repository.cloudshell.query.CloudShellTaskQuery;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface CloudShellTaskListRequestMapper {

    /**
     * Shared instance found by MapStruct, which loads the class named after this interface with an
     * Impl suffix.
     */
    CloudShellTaskListRequestMapper INSTANCE = Mappers.getMapper(CloudShellTaskListRequestMapper.class);

    CloudShellTaskQuery queryFromRequest(TaskListRequest request);

}
