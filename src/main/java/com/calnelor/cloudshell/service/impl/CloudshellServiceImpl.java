/*
 * Implements the cloudshell task service. Tasks are stored through TaskRepository; they start in
 * PRECREATE and runTask moves them to CREATED. The design, adjust and execution-plan steps go to a
 * TaskDesigner chosen by DesignSchemeType. Each step method first confirms the task exists and
 * then resolves the designer, so both failures reach the caller synchronously. design and plan
 * generation then run on the shared executor and report through Progress, while adjust runs
 * inline. preCheckTenant compares a remote tenant with local tenants matched by code or name.
 */
package com.calnelor.cloudshell.service.impl;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tenant.TenantApi;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.TaskDesigner;
import com.calnelor.cloudshell.designer.TaskDesignerFactory;
import com.calnelor.cloudshell.service.CloudshellService;
import com.calnelor.cloudshell.service.exception.RemoteAccessException;
import com.calnelor.cloudshell.service.exception.TaskCreateExcepton;
import com.calnelor.cloudshell.service.exception.TaskDesignerNotFoundException;
import com.calnelor.cloudshell.service.exception.TaskNotFoundException;
import com.calnelor.cloudshell.service.exception.TaskStatusException;
import com.calnelor.cloudshell.service.mapstruct.CloudShellTaskListRequestMapper;
import com.calnelor.cloudshell.service.mapstruct.CloudShellTaskMapper;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.cloudshell.CreateTaskRequest;
import com.calnelor.domain.cloudshell.PrecheckTenant;
import com.calnelor.domain.cloudshell.PrecheckTenantContrast;
import com.calnelor.domain.cloudshell.PrecheckTenantResponse;
import com.calnelor.domain.cloudshell.TaskListRequest;
import com.calnelor.domain.cloudshell.TaskResponse;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.TaskStatus;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.calnelor.repository.cloudshell.query.CloudShellTaskQuery;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.ITokenUser;
import com.calnelor.utils.progress.Progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * cloudshell服务实现;
 *
*/
@Service
public class CloudshellServiceImpl implements CloudshellService {

    private final static Logger log = LoggerFactory.getLogger(CloudshellServiceImpl.class);

    /**
     * Named bean for the remote tenant service; only preCheckTenant calls it.
     */
    @Resource(name = "cloudShellTenantApi")
    private TenantApi remoteTenantApi;

    @Resource
    private TenantDao tenantDao;

    @Resource
    private TaskRepository taskRepository;

    @Resource
    private TaskDesignerFactory taskDesignerFactory;

    /**
     * Executor that runs design and execution-plan generation, so those calls return before the
     * designer finishes.
     */
    @Resource(name = "asyncThreadPoolExecutor")
    private ExecutorService woker;

    /**
     * Creator id recorded when no user is bound to the current context.
     */
    private static final long DEFAULT_USER_ID = 0L;

    /**
     * Receives the repository at construction; the other collaborators are injected into fields.
     */
    public CloudshellServiceImpl(TaskRepository taskRepository) {
        this.taskRepository = taskRepository;
    }

    @Override
    public TaskResponse createTask(CreateTaskRequest request) {
        // 插入数据库;
        CloudshellTask task = CloudShellTaskMapper.INSTANCE.from(request);
        // A new task starts with pc 0, status PRECREATE and runner "-". runTask later requires
        // PRECREATE, so changing this status blocks that transition.
        task.setPc(0L);
        task.setStatus(TaskStatus.PRECREATE);
        task.setRunner("-");
        // Falls back to DEFAULT_USER_ID (0) when UserInfoHolder has no current user.
        task.setCreateTaskUserId(Optional.ofNullable(UserInfoHolder.currentUser())
                                         .map(ITokenUser::getId)
                                         .orElse(DEFAULT_USER_ID));

        // build reports success as a boolean. On success the row is read back by task.getId(), so
        // build must leave the id on the entity. A missing row becomes TaskNotFoundException
        // instead of a null response.
        if (taskRepository.build(task)) {
            return taskRepository.query(task.getId())
                                 .map(CloudShellTaskMapper.INSTANCE::from)
                                 .orElseThrow(() -> new TaskNotFoundException(task.getId()));
        }

        // 创建失败;
        throw new TaskCreateExcepton(request.getSourceTenantCode(), request.getTargetTenantCode());
    }

    @Override
    public void runTask(long taskId) {
        // Unknown ids throw TaskNotFoundException before any status check.
        CloudshellTask task = checkTaskOrThrow(taskId);

        // Only a PRECREATE task can be started. For example, calling runTask twice finds CREATED
        // on the second call and throws TaskStatusException(CREATED, PRECREATE).
        if (TaskStatus.PRECREATE != task.getStatus()) {
            throw new TaskStatusException(task.getStatus(), TaskStatus.PRECREATE);
        }

        taskRepository.updateStatus(taskId, TaskStatus.CREATED);
    }

    @Override
    public Page<TaskResponse> listTask(TaskListRequest request, Pageable pageable) {
        // 分页查询记录;
        CloudShellTaskQuery query = CloudShellTaskListRequestMapper.INSTANCE.queryFromRequest(request);
        Page<CloudshellTask> page = taskRepository.page(query, pageable);

        // 转换记录;
        List<TaskResponse> content = page.map(CloudShellTaskMapper.INSTANCE::from).getContent();
        // Rebuilds the page from the caller's Pageable and the repository's total. With 25
        // matching tasks and a page size of 10, the response holds up to 10 items and reports 25
        // in total.
        return new PageImpl<>(content, pageable, page.getTotalElements());
    }

    /**
     * Unlike the other lookups, an unknown id gives an empty Optional instead of an exception.
     */
    @Override
    public Optional<TaskResponse> findTask(long taskId) {
        // 查询单条记录;
        return taskRepository
                .query(taskId)
                .map(CloudShellTaskMapper.INSTANCE::from);
    }

    @Override
    public void design(long taskId, DesignSchemeType step, Progress<DesignScheme<?>> progress) {
        // 检查任务是否存在;
        checkTaskOrThrow(taskId);

        // 运行设计器;
        TaskDesigner taskDesigner = checkDesignerOrThrow(step);
        // Returns at once; existence and designer lookup already failed synchronously, and errors
        // inside the designer are logged and reported to the progress.
        woker.submit(() -> {
            // The catch is needed because the executor would otherwise keep the exception inside
            // the returned Future, which is discarded, so the failure would go unseen.
            try {
                taskDesigner.design(taskId, progress);
            } catch (Exception ex) {
                // 严重错误;
                log.error(ex.getMessage(), ex);
                // fail hands the exception to the progress, so whoever holds it sees the step
                // ended with this error.
                progress.fail(ex);
            }
        });
    }

    @Override
    public void adjust(long taskId, DesignSchemeType step, String adjustmentJson) {
        // 检查任务是否存在;
        checkTaskOrThrow(taskId);

        // 运行设计调整;
        TaskDesigner taskDesigner = checkDesignerOrThrow(step);
        // adjust runs on the calling thread. A parse failure or an adjustment error goes straight
        // to the caller, and parsing happens before any adjustment is applied.
        DesignSchemeAdjustment adjustment = taskDesigner.parse(adjustmentJson);
        taskDesigner.adjust(taskId, adjustment);
    }

    @Override
    public void generateExecutionPlan(long taskId, DesignSchemeType step, Progress<?> progress) {
        // 检查任务是否存在;
        checkTaskOrThrow(taskId);

        // 运行执行计划生成;
        TaskDesigner taskDesigner = checkDesignerOrThrow(step);

        // Same as design: returns at once, and errors inside the designer are logged and reported.
        woker.submit(() -> {
            try {
                taskDesigner.generateExecutionPlan(taskId, progress);
            } catch (Exception ex) {
                // 严重错误;
                log.error(ex.getMessage(), ex);
                progress.fail(ex);
            }

        });
    }

    @Override
    public boolean preCheckEnv() {
        // Returns true without performing any check.
        return true;
    }

    @Override
    public PrecheckTenantResponse preCheckTenant(String remoteTenantCode) {
        // 查询远程机构信息;
        ResponseEntity<TenantDto> response = remoteTenantApi.exist(remoteTenantCode);
        // A failed remote call stops the precheck, and the response result is not read in that
        // case.
        if (!response.isSuccess()) {
            throw new RemoteAccessException("Remote tenant access fail!");
        }

        TenantDto remoteTenant = response.getResult();
        // The remote tenant's own code and name are sent back as the reference that both
        // comparisons below use.
        PrecheckTenant precheckRemoteTenant = new PrecheckTenant(remoteTenant.getTenantCode(), remoteTenant.getTenantName());

        // 本地检查;
        Tenant localCodeMatchTenant = tenantDao.findByTenantCode(remoteTenantCode);
        // The local candidates are the tenant with the requested code plus every tenant that
        // shares the remote name.
        Set<Tenant> localNameMatchTenants = tenantDao.findTenantsByTenantName(remoteTenant.getTenantName());

        if (null != localCodeMatchTenant) {
            // The code match is merged into the name-matched set. Whether a tenant matching both
            // appears once depends on Tenant's equality.
            localNameMatchTenants.add(localCodeMatchTenant);
        }

        // 逐个对比本地与远程机构;
        List<PrecheckTenantContrast> contrasts = new ArrayList<>(localNameMatchTenants.size());
        for (Tenant tenant : localNameMatchTenants) {
            // Each local tenant is checked against the remote record's code and name. For example,
            // local (A, M) against remote (A, N) gives codeMatch true and nameMatch false.
            boolean codeMatch = false, nameMatch = false;
            if (tenant.getTenantCode().equals(remoteTenant.getTenantCode())) {
                codeMatch = true;
            }
            if (tenant.getTenantName().equals(remoteTenant.getTenantName())) {
                nameMatch = true;
            }

            contrasts.add(new PrecheckTenantContrast(tenant.getTenantCode(), tenant.getTenantName(), codeMatch, nameMatch));
        }

        return new PrecheckTenantResponse(precheckRemoteTenant, contrasts);
    }

    /**
     * Resolves the designer for a step or throws TaskDesignerNotFoundException, so an unknown step
     * never reaches the executor.
     */
    private TaskDesigner checkDesignerOrThrow(DesignSchemeType step) {
        Optional<TaskDesigner> taskDesignerOp = taskDesignerFactory.getDesigner(step);
        if (!taskDesignerOp.isPresent()) {
            throw new TaskDesignerNotFoundException(step);
        }

        return taskDesignerOp.get();
    }

    /**
     * Loads the task or throws TaskNotFoundException. runTask uses the returned entity; the other
     * callers use it only as an existence check.
     */
    private CloudshellTask checkTaskOrThrow(long taskId) {
        Optional<CloudshellTask> taskOp = taskRepository.query(taskId);
        if (!taskOp.isPresent()) {
            throw new TaskNotFoundException(taskId);
        }

        return taskOp.get();
    }
}
