/*
 * Gives concrete step designers a shared front for TaskDesigner. Each public method first checks,
 * through the repositories, the task and the design scheme of the subclass's support() type, then
 * delegates to doDesign, doAdjust or doGenerateExecutionPlan. Design requires that no scheme of
 * that type exists yet, while adjust and plan generation require one that exists and is not
 * finished. The blocking overloads wrap the progress-based path with a one-count latch that the
 * ProgressFinished notification releases, so they return only after the subclass reports
 * completion.
 */
package com.calnelor.cloudshell.designer;

import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.jooq.tables.pojos.CloudshellTaskDesignSchemes;
import com.calnelor.repository.cloudshell.TaskDesignSchemeRepository;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.calnelor.utils.progress.DefaultProgress;
import com.calnelor.utils.progress.Progress;
import com.calnelor.utils.progress.ProgressFinished;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *   A abstract task designer class used for provide some common functions and prepose methods for concrete sub-task designers.
 * </pre>
 *
 */
public abstract class AbstractTaskDesigner implements TaskDesigner {

    private final Logger logger = LoggerFactory.getLogger(AbstractTaskDesigner.class);

    @Resource
    private TaskRepository taskRepository;
    @Resource
    private TaskDesignSchemeRepository taskDesignSchemeRepository;

    @Override
    public DesignScheme<?> design(long taskId) {
        // Fails if the task is missing or a scheme of this type already exists, before any design
        // work starts.
        CloudshellTask task = preViewDesign(taskId);

        // The latch and the reference are shared with the listener, which may run on another
        // thread. The reference carries the finished value back to this thread.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<DesignScheme<?>> scheme = new AtomicReference<>();
        Progress<DesignScheme<?>> progress = DefaultProgress.buildNoTotal(notification -> {
            if (notification instanceof ProgressFinished) {
                final ProgressFinished<DesignScheme<?>> finished = (ProgressFinished<DesignScheme<?>>) notification;
                final Optional<DesignScheme<?>> schemeOpt = finished.getValue();
                // An empty finished value ends up as null, so callers of this overload get null
                // rather than an exception.
                if ( schemeOpt.isPresent() ) {
                    scheme.set(schemeOpt.get());
                } else {
                    scheme.set(null);
                }
                latch.countDown();
            }
        });
        // The subclass must eventually fire ProgressFinished, since the await below has no
        // timeout.
        doDesign(task, progress);

        await(latch);

        return scheme.get();
    }

    @Override
    public void design(long taskId, Progress<DesignScheme<?>> progress) {
        CloudshellTask task = preViewDesign(taskId);

        doDesign(task, progress);
    }

    @Override
    public void adjust(long taskId, DesignSchemeAdjustment adjustment) {
        // Checks run in order: task, then scheme, then finished state. Each failure throws
        // TaskDesignerException before doAdjust runs.
        guaranteeTaskExists(taskId);
        CloudshellTaskDesignSchemes scheme = guaranteeSchemeExists(taskId);

        if ( isFinished(scheme) ) {
            throw TaskDesignerException.ofSchemeFinished(taskId, support());
        }

        doAdjust(scheme, adjustment);
    }

    @Override
    public void generateExecutionPlan(long taskId, Progress<?> progress) {
        // Returns {task, scheme}, and the casts below depend on that order.
        Object[] result = preViewGenerateExecutionPlan(taskId);

        CloudshellTask task = (CloudshellTask) result[0];
        CloudshellTaskDesignSchemes scheme = (CloudshellTaskDesignSchemes) result[1];

        doGenerateExecutionPlan(task, scheme, progress);
    }

    @Override
    public void generateExecutionPlan(long taskId) {
        Object[] result = preViewGenerateExecutionPlan(taskId);

        CloudshellTask task = (CloudshellTask) result[0];
        CloudshellTaskDesignSchemes scheme = (CloudshellTaskDesignSchemes) result[1];

        CountDownLatch latch = new CountDownLatch(1);

        Progress<?> progress = DefaultProgress.buildNoTotal(notification -> {
            if (notification instanceof ProgressFinished) {
                // Only a ProgressFinished notification releases the wait. Any other notification
                // is ignored.
                latch.countDown();
            }
        });
        doGenerateExecutionPlan(task, scheme, progress);

        await(latch);
    }

    private CloudshellTask preViewDesign(long taskId) {
        CloudshellTask task = guaranteeTaskExists(taskId);
        guaranteeSchemeNotExists(taskId);
        return task;
    }

    private Object[] preViewGenerateExecutionPlan(long taskId) {
        CloudshellTask task = guaranteeTaskExists(taskId);
        CloudshellTaskDesignSchemes scheme = guaranteeSchemeExists(taskId);

        if ( isFinished(scheme) ) {
            throw TaskDesignerException.ofSchemeFinished(taskId, support());
        }

        return new Object[]{task, scheme};
    }

    protected TaskRepository getTaskRepository() {
        return taskRepository;
    }

    protected TaskDesignSchemeRepository getTaskDesignSchemeRepository() {
        return taskDesignSchemeRepository;
    }

    protected abstract void doDesign(CloudshellTask task, Progress<DesignScheme<?>> progress);

    protected abstract void doAdjust(CloudshellTaskDesignSchemes scheme, DesignSchemeAdjustment adjustment);

    protected abstract void doGenerateExecutionPlan(CloudshellTask task, CloudshellTaskDesignSchemes scheme, Progress<?> progress);

    /**
     * Narrows an adjustment to the type a subclass expects. For example, with clazz set to type A
     * and an adjustment of type B, it throws with both simple names; otherwise it returns the same
     * object cast to T.
     */
    protected <T> T getAdjustmentOrThrow(CloudshellTaskDesignSchemes scheme, DesignSchemeAdjustment adjustment, Class<? extends T> clazz) {
        if (!clazz.isInstance(adjustment)) {
            throw TaskDesignerException.ofUnexpectedAdjustment(scheme.getTaskId(), adjustment.getClass(), (Class) clazz);
        }
        return (T) adjustment;
    }

    private void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt is only logged, and the caller goes on as if the latch had been
            // released. The blocking design overload then returns whatever the reference holds,
            // possibly null.
            logger.error(e.getMessage(), e);
        }
    }

    private CloudshellTask guaranteeTaskExists(long taskId) {
        return taskRepository.query(taskId)
                .orElseThrow(() -> TaskDesignerException.ofTaskNotExist(taskId));
    }

    private CloudshellTaskDesignSchemes guaranteeSchemeExists(long taskId) {
        // Schemes are looked up by this designer's support() type together with the task id, so
        // each designer sees only its own scheme for a task.
        return taskDesignSchemeRepository.query(support(), taskId)
                .orElseThrow(() -> TaskDesignerException.ofSchemeNotExist(taskId, support()));
    }

    private void guaranteeSchemeNotExists(long taskId) {
        taskDesignSchemeRepository.query(support(), taskId).ifPresent(scheme -> {
            throw TaskDesignerException.ofSchemeExist(taskId, support());
        });
    }

    private boolean isFinished(CloudshellTaskDesignSchemes scheme) {
        // A finish time of 0 means the scheme is still open. Any positive value marks it finished,
        // and adjust and plan generation then refuse it.
        return scheme.getFinishTime() > 0;
    }

}
