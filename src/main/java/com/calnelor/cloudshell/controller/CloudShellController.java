/*
 * Exposes the cloudshell REST endpoints under /api/cloudshell and forwards each call to
 * CloudshellService. The JSON endpoints wrap the service result in the project's own
 * ResponseEntity. The precheck and complete step endpoints instead return an SseEmitter, and hand
 * the service a Progress whose listener turns progress notifications into server-sent events. Each
 * step is picked by a DesignSchemeType path variable, and the task id is passed through unchanged.
 */
package com.calnelor.cloudshell.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.service.CloudshellService;
import com.calnelor.domain.cloudshell.CreateTaskRequest;
import com.calnelor.domain.cloudshell.PrecheckTenantResponse;
import com.calnelor.domain.cloudshell.SseNotification;
import com.calnelor.domain.cloudshell.TaskListRequest;
import com.calnelor.domain.cloudshell.TaskResponse;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.utils.progress.DefaultProgress;
import com.calnelor.utils.progress.Progress;
import com.calnelor.utils.progress.ProgressChange;
import com.calnelor.utils.progress.ProgressFinished;
import com.calnelor.utils.progress.ProgressWrong;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Resource;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * <pre>
 *   CloudShell Controller
 * </pre>
 *
 */
@Tag(name = "cloudshell相关接口", description = "cloudshell相关接口")
@RestController
@RequestMapping(value = "/api/cloudshell")
public class CloudShellController {

    @Resource
    private CloudshellService cloudshellService;

    /**
     * <pre>
     * List tasks by conditions.
     * </pre>
     *
     * @param request request of task query
     * @param pageable query conditions criteria pageable
     * @return query task result
     */
    @RequestMapping(value = {"/tasks"}, method = RequestMethod.GET, produces = {"application/json"})
    public ResponseEntity<Page<TaskResponse>> listTasks(@ParameterObject TaskListRequest request, @ParameterObject Pageable pageable) {
        // Both the filter and the paging come from query parameters, flattened by
        // @ParameterObject. The service's Page is returned unchanged inside ok.
        return ResponseEntity.ok(cloudshellService.listTask(request, pageable));
    }

    /**
     * <pre>
     * Get task by id
     * </pre>
     *
     * @param taskId task identity
     * @return query task result
     */
    @RequestMapping(value = {"/tasks/{taskId}"}, method = RequestMethod.GET, produces = {"application/json"})
    public ResponseEntity<TaskResponse> getTask(@PathVariable long taskId) {
        // findTask yields an Optional. A present task is wrapped with ok, and the failure response
        // with code UCTSCM0007 is built lazily by orElseGet only when it is empty.
        return cloudshellService.findTask(taskId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.fail("UCTSCM0007", "not found!"));
    }

    /**
     * <pre>
     * Create task
     * </pre>
     *
     * @param createTask create task request
     * @return created task result
     */
    @RequestMapping(value = {"/tasks/create"}, method = RequestMethod.POST, produces = {"application/json"})
    public ResponseEntity<TaskResponse> createTask(@RequestBody CreateTaskRequest createTask) {
        return ResponseEntity.ok(this.cloudshellService.createTask(createTask));
    }

    /**
     * <pre>
     *   Execute the specified task.
     * </pre>
     *
     * @param id task identity
     * @return task being acknowledge result
     */
    @RequestMapping(value = {"/tasks/{id}/run"}, method = RequestMethod.POST, produces = {"application/json"})
    public ResponseEntity<Boolean> runTask(@PathVariable long id) {
        // The reply is true as soon as runTask returns without throwing. It says nothing about how
        // the task itself ends.
        cloudshellService.runTask(id);
        return ResponseEntity.ok(true);
    }

    @GetMapping(path = {"/tasks/{taskId}/steps/{step}/precheck"}, produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter precheckStep(@PathVariable long taskId, @PathVariable DesignSchemeType step) {

        // Created without an explicit timeout, so Spring's default async timeout applies. The
        // emitter is filled later by the listener below.
        SseEmitter emitter = new SseEmitter();

        // No total is given, so progress is reported through change values only. The listener
        // tests each notification against three types in turn, and a notification of any other
        // type is ignored.
        Progress<DesignScheme<?>> progress = DefaultProgress.buildNoTotal(notification -> {
            try {
                if (notification instanceof ProgressChange) {
                    final ProgressChange change = (ProgressChange) notification;
                    // Each change is forwarded as one SSE event carrying the new progress value.
                    emitter.send(SseNotification.buildProgressChange(change.getAfterProgress()));
                }
                if (notification instanceof ProgressFinished) {
                    final ProgressFinished<DesignScheme<?>> finished = (ProgressFinished<DesignScheme<?>>) notification;
                    final Optional<DesignScheme<?>> designSchemeOp = finished.getValue();
                    // The final event is sent and the stream closed only when the finished
                    // notification carries a scheme. With an empty value nothing is sent, and the
                    // emitter stays open until it times out or is completed elsewhere.
                    if (designSchemeOp.isPresent()) {
                        emitter.send(SseNotification.buildFinished(designSchemeOp.get().toJsonString()));
                        emitter.complete();
                    }
                }
                if (notification instanceof ProgressWrong) {
                    // A failed run closes the stream with the error instead of sending a finished
                    // event.
                    emitter.completeWithError(((ProgressWrong) notification).getEx());
                }
            } catch (IOException ex) {
                // send can throw IOException, which the listener cannot declare. It is rethrown
                // unchecked into whatever code fired the notification.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        });

        // Starts the design with the listener attached. Spring buffers events sent before the
        // emitter is returned, so notifications fired during this call still reach the client.
        cloudshellService.design(taskId, step, progress);

        return emitter;
    }

    @RequestMapping(value = {"/tasks/{taskId}/steps/{step}/adjust"}, method = RequestMethod.POST, produces = {"application/json"})
    public ResponseEntity adjustStep(
            @PathVariable long taskId,
            @PathVariable DesignSchemeType step,
            @RequestBody String adjustment) {

        // The request body is passed on as a raw string, and turning it into an adjustment is left
        // to the service.
        cloudshellService.adjust(taskId, step, adjustment);

        return ResponseEntity.ok();
    }

    @GetMapping(path = {"/tasks/{taskId}/steps/{step}/complete"}, produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter completeStep(@PathVariable long taskId, @PathVariable DesignSchemeType step) {

        SseEmitter emitter = new SseEmitter();

        // Same listener shape as precheckStep, but with an untyped Progress, because plan
        // generation has no value to send back.
        Progress<?> progress = DefaultProgress.buildNoTotal(notification -> {
            try {
                if (notification instanceof ProgressChange) {
                    final ProgressChange change = (ProgressChange) notification;
                    emitter.send(SseNotification.buildProgressChange(change.getAfterProgress()));
                }
                if (notification instanceof ProgressFinished) {
                    // The finished event has no payload. It only signals that plan generation
                    // ended, and ends the stream.
                    emitter.send(SseNotification.buildFinished(null));
                    emitter.complete();
                }
                if (notification instanceof ProgressWrong) {
                    emitter.completeWithError(((ProgressWrong) notification).getEx());
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        });

        // Starts plan generation for the step. The stream ends on the finished or error
        // notification.
        cloudshellService.generateExecutionPlan(taskId, step, progress);

        return emitter;
    }

    @RequestMapping(value = {"/env/precheck"}, method = RequestMethod.GET, produces = {"application/json"})
    public ResponseEntity<Boolean> precheckEnv() {
        // Returns the service's environment check result as is, wrapped in ok.
        return ResponseEntity.ok(cloudshellService.preCheckEnv());
    }

    @RequestMapping(value = {"/tenants/{tenantCode}/precheck"}, method = RequestMethod.GET, produces = {"application/json"})
    public ResponseEntity<PrecheckTenantResponse> precheckTenant(@PathVariable String tenantCode) {
        // The tenant code comes straight from the path and is not validated here.
        return ResponseEntity.ok(cloudshellService.preCheckTenant(tenantCode));
    }

}
