/*
 * Declares the task operations: create, start, list and look up tasks, run a designer step chosen
 * by DesignSchemeType to produce a scheme, apply a JSON adjustment, generate an execution plan,
 * and precheck the environment and a remote tenant code. design and generateExecutionPlan report
 * through a Progress rather than returning a value.
 */
package com.calnelor.cloudshell.service;

import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.domain.cloudshell.CreateTaskRequest;
import com.calnelor.domain.cloudshell.PrecheckTenantResponse;
import com.calnelor.domain.cloudshell.TaskListRequest;
import com.calnelor.domain.cloudshell.TaskResponse;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.utils.progress.Progress;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 运行时入口服务;
 *
*/
public interface CloudshellService {

    TaskResponse createTask(CreateTaskRequest request);

    void runTask(long taskId);

    Page<TaskResponse> listTask(TaskListRequest request, Pageable pageable);

    Optional<TaskResponse> findTask(long taskId);

    void design(long taskId, DesignSchemeType step, Progress<DesignScheme<?>> progress);

    void adjust(long taskId, DesignSchemeType step, String adjustmentJson);

    void generateExecutionPlan(long taskId, DesignSchemeType step, Progress<?> progress);

    boolean preCheckEnv();

    PrecheckTenantResponse preCheckTenant(String remoteTenantCode);

}
