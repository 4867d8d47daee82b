/*
 * Declares conversions in both directions between the stored task record and the API types: a task
 * record to a response, and a create request to a new task record.
 */
package com.calnelor.cloudshell.service.mapstruct;

import com.calnelor.domain.cloudshell.CreateTaskRequest;
import com.calnelor.domain.cloudshell.TaskResponse;
import com.calnelor.jooq.tables.pojos.CloudshellTask;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface CloudShellTaskMapper {

    CloudShellTaskMapper INSTANCE = Mappers.getMapper(CloudShellTaskMapper.class);

    /**
     * The record's id becomes the response's taskId; all other properties are matched by name.
     */
    @Mapping(source = "id", target = "taskId")
    TaskResponse from(CloudshellTask task);

    CloudshellTask from(CreateTaskRequest request);

}
