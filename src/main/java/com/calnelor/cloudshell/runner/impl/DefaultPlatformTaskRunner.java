/*
 * Runs one claimed task at a time on a single worker thread. doTakeOver claims the task in the
 * repository, stores it as currentTask, sends a first heartbeat and arms the heartbeat wheel,
 * marks the task executing, then queues a ProcessTask. ProcessTask reads the task's operations
 * from its stored pc onward and groups them into batches by count and by target plus operation. It
 * applies each batch through the TaskOperation for its target and writes the new pc after each
 * batch, inside a transaction unless notTransaction is set. The wheel keeps renewing the heartbeat
 * while currentTask still holds the same task, and ProcessTask clears currentTask when it ends.
 */
package com.calnelor.cloudshell.runner.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.TaskOperationFactory;
import com.calnelor.cloudshell.runner.PlatformTaskRunner;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.enums.cloudshell.TaskStatus;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.calnelor.utils.ExecutorUtils;
import com.calnelor.utils.lifecycle.Lifecycle;
import com.calnelor.utils.polymerizer.Polymerizer;
import com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory;
import com.calnelor.utils.timerwheel.ITimerWheel;
import com.calnelor.utils.timerwheel.TimeoutNotification;
import com.calnelor.utils.timerwheel.TimerWheel;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 平台的任务处理程序实现
 */
public class DefaultPlatformTaskRunner extends PlatformTaskRunner implements Lifecycle {

    private static final Logger log = LoggerFactory.getLogger(DefaultPlatformTaskRunner.class);

    /**
     * Used only when notTransaction is false; with the no-transaction option this may stay null.
     */
    private TransactionTemplate transactionTemplate;

    private TaskRepository taskRepository;

    private TaskOperationRepository taskOperationRepository;

    private TaskOperationFactory taskOperationFactory;

    /**
     * 处理任务的工作线程
     */
    private ExecutorService worker;

    /**
     * 任务的心跳超时时间
     */
    private long heartbeatTimeoutMs = 5 * 60 * 1000;

    /**
     * 任务聚合阈值
     */
    private int operationThreshold = 100;

    /**
     * 心跳定时器
     */
    private ITimerWheel<CloudshellTask> heatbeatWheel;

    /**
     * 当前正在处理的任务
     */
    private volatile CloudshellTask currentTask;

    /**
     * 是否不使用事务
     */
    private boolean notTransaction = false;

    /**
     * Must run before doTakeOver, which submits to worker and adds to the heartbeat wheel; build()
     * leaves both unset, so use buildWithInit() or let the container call this.
     */
    @PostConstruct
    public void init() throws Exception {
        final int workerSize = 1;
        // One thread with one waiting slot: a task taken over right after the previous ProcessTask
        // set the runner idle waits until that thread is back in the pool, instead of being rejected.
        worker = new ThreadPoolExecutor(workerSize, workerSize, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1),
                ExecutorUtils.buildNameThreadFactory(String.format("task-runner-%s", id())));

        // Each timeout of this wheel calls HeatbeatTimeoutNotification.notice with the task that
        // was added, and the returned value decides whether and when the heartbeat is renewed.
        heatbeatWheel = new TimerWheel<>(new HeatbeatTimeoutNotification());
    }

    /**
     * Closes the heartbeat wheel first, then shuts the worker down and waits for it through
     * ExecutorUtils.
     */
    @PreDestroy
    public void destroy() throws Exception {
        if (heatbeatWheel != null) {
            heatbeatWheel.close();
        }

        ExecutorUtils.shutdownAndAwaitTermination(worker);
    }

    /**
     * Steps run in a fixed order, claim, heartbeat, status, submit, and true is returned only when
     * the claim and the first heartbeat both succeed; the status update and the submit follow only
     * after both.
     */
    @Override
    protected boolean doTakeOver(final CloudshellTask task) {
        // 首先认领任务, 如果任务不存在表示认领失败
        if (!taskRepository.takeOver(task.getId(), id())) {
            log.warn("The Runner ({}) declares failure to take over the task ({}) "
                    + "as the task does not exist.", id(), task.getId());
            return false;
        }

        // Must be set before startHeatbeat, which reads its id, and before ProcessTask runs, which
        // reads its id and pc.
        currentTask = task;

        // 开始心跳
        if (!startHeatbeat()) {
            return false;
        }

        // 更新任务状态为执行中
        taskRepository.updateStatus(task.getId(), TaskStatus.EXECUTING);

        // 提交该任务到工作线程中进行处理
        worker.execute(new ProcessTask());

        return true;
    }

    /**
     * 实际上执行任务的实现类
     */
    private class ProcessTask implements Runnable {

        @Override
        public void run() {

            try {
                // Starts from currentTask.getPc(), the value runOperation writes after each
                // successful batch, so a later run of the same task resumes from the last recorded
                // position instead of from the start.
                Iterator<CloudshellTaskOperation> operationIterator = taskOperationRepository.iterator(currentTask.getId(), currentTask.getPc());

                // 使用分组聚合, 进行切换的组为: 目标对象 + 操作
                final Polymerizer<CloudshellTaskOperation> polymerizer = new Polymerizer<>(Arrays.asList(
                        PolymerizerStrategyFactory.getQuantityThresholdStrategy(operationThreshold),
                        PolymerizerStrategyFactory.getAttributeSwitchStrategy(o -> String.join("-", o.getTarget().name(), o.getOperation().name()))
                ));

                Collection<CloudshellTaskOperation> ops;
                // Each operation goes into the polymerizer, where batches close when 100
                // (operationThreshold) operations have gathered or when the key changes; the key
                // is the target name and operation name joined with a hyphen. A non-empty result
                // is a finished batch and runs at once, in read order.
                while (operationIterator.hasNext()) {
                    final CloudshellTaskOperation op = operationIterator.next();

                    ops = polymerizer.polymerize(op);
                    if (!ops.isEmpty()) {
                        runOperation(ops);
                    }
                }

                // 未满足聚合阈值但是任务已经全部执行完了
                ops = polymerizer.clean();
                // Runs the last, partly filled batch; with no operations at all clean() is
                // expected to return nothing and no batch runs.
                if (!ops.isEmpty()) {
                    runOperation(ops);
                }
            } catch (final Exception ex) {
                // Any failed batch ends the whole run; batches already done keep their advanced
                // pc, and the remaining operations are not run here.
                log.error("Failed to process task: {}", ex.getMessage(), ex);
            } finally {
                // Clearing currentTask makes the next heartbeat notice return 0, and the runner is
                // set idle only after that, so a new takeover cannot have its currentTask wiped by
                // this finally block.
                currentTask = null;
                if (isBusy()) {
                    idle();
                }
            }

        }

    }

    /**
     * 执行单次任务操作, 可选事务处理
     * @param ops  操作
     */
    private void runOperation(final Collection<CloudshellTaskOperation> ops) {
        // 同Type的现阶段一次性聚合执行. 在使用其他的聚合方式(比如按时间区间聚合等)的时候需要注意
        TaskOperationTarget target = ops.stream().findFirst().get().getTarget();
        TaskOperationType operationType = ops.stream().findFirst().get().getOperation();
        // 此操作中最后一个pc值, 用于推进该任务指针的pc值
        long lastPc = ops.stream().map(CloudshellTaskOperation::getId).max(Long::compareTo).get();

        // lastPc above is the largest operation id in the batch, so ids 41, 42 and 43 give 43; it
        // becomes the task's pc only after the batch succeeds. ByteBuffer.wrap shares each op's
        // byte array rather than copying it.
        final Collection<ByteBuffer> data = ops.stream()
                .map(p -> ByteBuffer.wrap(p.getData()))
                .collect(Collectors.toList());
        final Optional<TaskOperation> taskOperationOp = taskOperationFactory.getOperation(target);

        // The implementation is chosen by target alone; if the factory has none, the exception
        // reaches ProcessTask, which logs it and stops the task.
        final TaskOperation taskOperation = taskOperationOp.orElseThrow(() -> new IllegalArgumentException("Unknown operation type: " + operationType));
        // 按需在事务中执行任务操作
        if (notTransaction) {
            // Without a transaction, a failure in updatePc after operate leaves the batch applied
            // while the pc stays at its old value.
            taskOperation.operate(operationType, data);
            // 数据执行成功, 推进指针
            taskRepository.updatePc(currentTask.getId(), lastPc);
        } else {
            // In the template, operate and updatePc commit or roll back together, so the pc only
            // moves when the batch's effects are kept.
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    taskOperation.operate(operationType, data);
                    // 数据执行成功, 推进指针
                    taskRepository.updatePc(currentTask.getId(), lastPc);
                }
            });
        }
    }

    /**
     * 开始心跳
     * 这里仅做两件事:
     * 注册心跳: 定时更新心跳
     * 开启心跳定时器
     */
    private boolean startHeatbeat() {
        // 心跳: 仅由Runner去执行
        if (!taskRepository.heartbeat(currentTask.getId(), id())) {
            // A failed first heartbeat returns false before the wheel is armed, so no renewal is
            // ever scheduled for this task.
            log.warn("Task ({}) heartbeats failed, the task may not exist.", currentTask.getId());
            return false;
        }

        // The first renewal comes heartbeatTimeoutMs after takeover, 300000 ms by default.
        heatbeatWheel.add(currentTask, heartbeatTimeoutMs);
        return true;
    }

    /**
     * 心跳计时器
     */
    private class HeatbeatTimeoutNotification implements TimeoutNotification<CloudshellTask> {

        /**
         * Tasks are matched by id, not by reference. While the task is still current this sends a
         * heartbeat and returns heartbeatTimeoutMs as the next delay; otherwise it returns 0 and
         * sends nothing.
         */
        @Override
        public long notice(CloudshellTask task) {
            // 判断是否已经处理完成或者退出了
            // currentTask is read once, since ProcessTask may clear it between check and heartbeat.
            final CloudshellTask current = currentTask;
            if (current == null || !current.getId().equals(task.getId())) {
                return 0L;
            }

            // 继续进行心跳
            taskRepository.heartbeat(current.getId(), id());
            return heartbeatTimeoutMs;
        }
    }

    /**
     * Collects settings for a runner; its defaults of 300000 ms heartbeat timeout, threshold 100
     * and transactions on match the field defaults.
     */
    public static final class Builder {
        private TransactionTemplate transactionTemplate;
        private TaskRepository taskRepository;
        private TaskOperationRepository taskOperationRepository;
        private TaskOperationFactory taskOperationFactory;
        private long heartbeatTimeoutMs = 300000L;
        private int operationThreshold = 100;
        private boolean notTransaction = false;

        private Builder() {
        }

        public static Builder anDefaultTaskRunner() {
            return new Builder();
        }

        public Builder withTransactionTemplate(TransactionTemplate transactionTemplate) {
            this.transactionTemplate = transactionTemplate;
            return this;
        }

        public Builder withTaskRepository(TaskRepository taskRepository) {
            this.taskRepository = taskRepository;
            return this;
        }

        public Builder withTaskOperationRepository(TaskOperationRepository taskOperationRepository) {
            this.taskOperationRepository = taskOperationRepository;
            return this;
        }

        public Builder withTaskOperationFactory(TaskOperationFactory taskOperationFactory) {
            this.taskOperationFactory = taskOperationFactory;
            return this;
        }

        public Builder withHeartbeatTimeoutMs(long heartbeatTimeoutMs) {
            this.heartbeatTimeoutMs = heartbeatTimeoutMs;
            return this;
        }

        public Builder withOperationThreshold(int operationThreshold) {
            this.operationThreshold = operationThreshold;
            return this;
        }

        public Builder withNoTransaction(boolean notTransaction) {
            this.notTransaction = notTransaction;
            return this;
        }
        /**
         * Copies the settings into a new runner but does not call init(), so worker and the
         * heartbeat wheel stay null until init() runs.
         */
        public DefaultPlatformTaskRunner build() {
            DefaultPlatformTaskRunner defaultPlatformTaskRunner = new DefaultPlatformTaskRunner();
            defaultPlatformTaskRunner.transactionTemplate = this.transactionTemplate;
            defaultPlatformTaskRunner.operationThreshold = this.operationThreshold;
            defaultPlatformTaskRunner.taskOperationFactory = this.taskOperationFactory;
            defaultPlatformTaskRunner.heartbeatTimeoutMs = this.heartbeatTimeoutMs;
            defaultPlatformTaskRunner.taskOperationRepository = this.taskOperationRepository;
            defaultPlatformTaskRunner.taskRepository = this.taskRepository;
            defaultPlatformTaskRunner.notTransaction = this.notTransaction;
            return defaultPlatformTaskRunner;
        }

        /**
         * Same as build() followed by init(), so the returned runner is ready to take over tasks.
         */
        public  DefaultPlatformTaskRunner buildWithInit() throws Exception{
            DefaultPlatformTaskRunner defaultPlatformTaskRunner = build();
            defaultPlatformTaskRunner.init();
            return defaultPlatformTaskRunner;
        }
    }
}
