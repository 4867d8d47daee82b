/*
 * Looks for tasks at random intervals and hands each one found to an idle runner. A timer wheel,
 * primed with a single Carrier and left paused until startUp, fires
 * TaskCoordinatorTimeoutNotification; that submits a ScanTask to a one-thread executor and returns
 * a random next interval. A scan goes ahead only if some runner is idle and the locker is
 * acquired. It then pauses the wheel, asks the repository for one task and offers it to the
 * runners in list order, and afterwards releases the lock and resumes the wheel if the coordinator
 * is still started. init and destroy create and tear down the wheel and executor, and startUp and
 * shutdown switch scanning on and off.
 */
package com.calnelor.cloudshell.runner.impl;

import com.calnelor.cloudshell.runner.TaskCoordinator;
import com.calnelor.cloudshell.runner.TaskRunner;
import com.calnelor.cloudshell.runner.locker.CoordinatorLocker;
import com.calnelor.cloudshell.runner.locker.LocalCoordinatorLocker;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.calnelor.utils.ExecutorUtils;
import com.calnelor.utils.timerwheel.ITimerWheel;
import com.calnelor.utils.timerwheel.TimeoutNotification;
import com.calnelor.utils.timerwheel.TimerWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskCoordinator implements TaskCoordinator {

    private static final Logger log = LoggerFactory.getLogger(DefaultTaskCoordinator.class);
    /**
     * Defaults give scan intervals of 1000 to 10000 ms in 1000 ms steps.
     */
    private static final int DEFAULT_MIN_SCAN_INTERVAL_MS = 1 * 1000;
    private static final int DEFAULT_MAX_SCAN_INTERVAL_MS = 10 * 1000;
    private static final int DEFAULT_SCAN_INTERVL_STEP = 1 * 1000;

    /**
     * Passed to taskRepository.scan on every scan.
     */
    private static final long DEFAULT_HEARTBEAT_TIMEOUT_MS = 5 * 60 * 1000;

    private TaskRepository taskRepository;

    private long heartbeatTimeoutMs;

    /**
     * 任务扫描的最小间隔
     */
    private int minScanIntervalMs;

    /**
     * 任务扫描的最大间隔
     */
    private int maxScanIntervalMs;

    /**
     * 任务扫描随机时间范围: 范围每增加一个步长, 随机数就多一种可能
     * 默认1秒, 表示min~max内的时间按步长取一个随机数
     *
     * 如 min = 1s, max = 30s, step = 10s, 那么随机数变化范围就有3种(1s, 11s, 21s)
     */
    private int scanIntervalMsStep;

    /**
     * 任务扫描间隔的定时器
     */
    private ITimerWheel<Carrier> timerWheel;

    /**
     * 任务扫描的工作线程
     */
    private ExecutorService scanWorker;

    /**
     * 任务执行器列表
     */
    private List<TaskRunner> taskRunners;

    /**
     * 抢占锁
     */
    private CoordinatorLocker locker;

    /**
     * Set by startUp and cleared by shutdown; a scan resumes the timer only while it is set.
     */
    private boolean started;

    /**
     * Instances are made only through the Builder.
     */
    private DefaultTaskCoordinator() {
    }

    /**
     * Must run before startUp, shutdown or destroy, which all use timerWheel; taskRunners is
     * always set by build(), so the null check only fails for an instance built some other way.
     */
    public void init() throws Exception {
        if (taskRunners == null) {
            throw new IllegalStateException("taskRunners is null.");
        }
        // The Carrier added below is the only entry in the wheel; each notice reschedules it with
        // the delay it returns, which keeps the scan cycle going.
        timerWheel = new TimerWheel<>(new TaskCoordinatorTimeoutNotification());
        // 初始的定时器是暂停状态, 调用startUp后才开始扫描
        timerWheel.pause();
        // 初始阶段添加一条假数据去初始化时间轮
        timerWheel.add(new Carrier(minScanIntervalMs), minScanIntervalMs);
        // Allows one running scan plus one waiting scan. A further submit while both slots are
        // taken is rejected, and that scan is skipped.
        scanWorker = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                ExecutorUtils.buildNameThreadFactory("cloudshell-coordinator-scan", false));
        log.info("Cloudshell task Coordinator initialization is complete.");
    }

    /**
     * Closes the wheel first so no new scans are submitted, then waits for a scan already in the
     * executor to finish.
     */
    public void destroy() throws Exception {
        timerWheel.close();
        ExecutorUtils.shutdownAndAwaitTermination(scanWorker);
        log.info("Cloudshell task Coordinator destruction completed.");
    }

    /**
     * Shares its monitor with shutdown and the finally block in doScan, so the started flag and
     * the wheel's paused state change together.
     */
    @Override
    public synchronized void startUp() {
        started = true;
        timerWheel.resume();
        log.info("Cloudshell task coordinator starts scanning tasks.");
    }

    @Override
    public synchronized void shutdown() {
        started = false;
        timerWheel.pause();
        log.info("Cloudshell task coordinator suspends the scan task.");
    }

    /**
     * Runs on the scan executor thread, never on the wheel's own thread, so a slow repository scan
     * does not delay the wheel.
     */
    private void doScan() {
        // Runner没有空闲就没必要去扫描任务了
        if (!hasIdleRunner()) {
            log.info("No idle runner, wait for next check.");
            return;
        }
        // 尝试抢占锁, 失败则表示放弃本次扫描机会
        boolean locked = locker.tryLock();
        // A failed tryLock skips this scan, and the wheel is left running, so another try follows
        // after the next interval.
        if (locked) {
            if (log.isDebugEnabled()) {
                log.debug("The scanning qualification is obtained successfully, and the scanning starts.");
            }
            // 暂停定时器的触发, 防止在分派任务扫描的时候导致计时器被触发

            timerWheel.pause();

            try {
                // Returns at most one task per scan; with several idle runners, each needs its own
                // scan cycle to receive a task.
                Optional<CloudshellTask> taskOp = taskRepository.scan(heartbeatTimeoutMs,
                        "-");

                if (taskOp.isPresent()) {
                    distributeTask(taskOp.get());
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("No assignable task found, wait for next check.");
                    }
                }
            } finally {
                // The lock is released and the wheel resumed even when scan or distribution
                // throws, unless shutdown() was called meanwhile.
                locker.unLock();
                // Checking started and resuming under the same monitor as shutdown means a
                // shutdown that ran during the scan is not undone; the isPasued check keeps the
                // wheel from being resumed twice.
                synchronized (this) {
                    if (started && timerWheel.isPasued()) {
                        timerWheel.resume();
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Failed to acquire the lock, abandoned the scan and waited for the next window.");
            }
        }
    }

    /**
     * 是否有空闲的执行器
     */
    private boolean hasIdleRunner() {
        // With an empty runner list this is false, so every scan stops here.
        return taskRunners.stream().anyMatch(TaskRunner::isIdle);
    }

    /**
     * 分派任务: 寻找空闲的任务执行器进行处理
     */
    private void distributeTask(final CloudshellTask cloudshellTask) {
        if (log.isDebugEnabled()) {
            log.debug("Assigning tasks ({})", cloudshellTask.getId());
        }
        // 是否有执行器认领了这个任务
        boolean hastakeOver = false;
        // Runners are offered the task in list order, and the first idle one that accepts and
        // takes it over wins; a failed takeOver lets the next runner try.
        for (TaskRunner runner: taskRunners) {
            // 如果执行器忙碌, 那么不给予认领的机会
            if (!runner.isIdle()) {
                log.debug("Runner({}) is too busy to take over the task ({}).", runner.id(), cloudshellTask.getId());
                continue;
            }
            // 执行器如果拒绝接盘那么也不给他认领的机会(条件不满足)
            if (!runner.canTakeOver(cloudshellTask)) {
                log.debug("Runner({}) refuses to take over the task ({}).", runner.id(), cloudshellTask.getId());
                continue;
            }

            // 盘他: 以获得任务的指派. 当执行器失败的时候尝试其他的执行器接管任务, 直到该任务被接管
            if (runner.takeOver(cloudshellTask)) {
                hastakeOver = true;
                log.debug("Runner({}) takes over the task ({}).", runner.id(), cloudshellTask.getId());
                break;
            }
        }

        // An unassigned task stays in the repository and may be returned again by a later scan.
        if (!hastakeOver) {
            log.warn("Task ({}) did not find any Runner to take over, waiting for next check.", cloudshellTask.getId());
        }
    }

    /**
     * 随机获取下一次任务扫描间隔
     */
    private int nextScanWaitTimeMs() {
        // The step count is (max - min) / step + 1, so the defaults give 9000 / 1000 + 1 = 10
        // choices, 1000, 2000 up to 10000 ms. step must be positive, or the division throws, and
        // max must not be less than min, or nextInt gets a bound of 0 or below and throws.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // 在min~max范围内按步长取随机值
        int ms = minScanIntervalMs
                + random.nextInt((maxScanIntervalMs - minScanIntervalMs)/scanIntervalMsStep + 1) * scanIntervalMsStep;
        if (log.isDebugEnabled()) {
            log.debug("Calculate the {} milliseconds between the next scan.", ms);
        }
        return ms;
    }

    /**
     * Collects settings for a coordinator; the scan interval and heartbeat defaults come from the
     * class constants.
     */
    public static final class Builder {
        private int minScanIntervalMs = DEFAULT_MIN_SCAN_INTERVAL_MS;
        private int maxScanIntervalMs = DEFAULT_MAX_SCAN_INTERVAL_MS;
        private int scanIntervalMsStep = DEFAULT_SCAN_INTERVL_STEP;
        private long heartbeatTimeoutMs = DEFAULT_HEARTBEAT_TIMEOUT_MS;
        private TaskRepository taskRepository;
        private CoordinatorLocker locker;
        private List<TaskRunner> runners;


        private Builder() {
        }

        public static Builder anDefaultTaskCoordinator() {
            return new Builder();
        }

        public Builder withMinScanIntervalMs(int minScanIntervalMs) {
            this.minScanIntervalMs = minScanIntervalMs;
            return this;
        }

        public Builder withMaxScanIntervalMs(int maxScanIntervalMs) {
            this.maxScanIntervalMs = maxScanIntervalMs;
            return this;
        }

        public Builder withScanIntervalMsStep(int scanIntervalMsStep) {
            this.scanIntervalMsStep = scanIntervalMsStep;
            return this;
        }

        public Builder withHeartbeatTimeoutMs(long heartbeatTimeoutMs) {
            this.heartbeatTimeoutMs = heartbeatTimeoutMs;
            return this;
        }


        public Builder withTaskRepository(TaskRepository taskRepository) {
            this.taskRepository = taskRepository;
            return this;
        }

        public Builder withLocker(CoordinatorLocker locker) {
            this.locker = locker;
            return this;
        }

        public Builder withRunners(List<TaskRunner> runners) {
            // The list is copied, so later changes to the caller's list do not reach the
            // coordinator.
            this.runners = new ArrayList<>(runners);
            return this;
        }

        public DefaultTaskCoordinator buildWithInit() throws Exception {
            DefaultTaskCoordinator coordinator = build();
            coordinator.init();
            return coordinator;
        }

        /**
         * Does not call init(). The default locker and empty runner list are stored back into the
         * builder, so further builds from the same builder share that one locker and list.
         */
        public DefaultTaskCoordinator build() {
            DefaultTaskCoordinator defaultTaskCoordinator = new DefaultTaskCoordinator();
            defaultTaskCoordinator.maxScanIntervalMs = this.maxScanIntervalMs;
            defaultTaskCoordinator.scanIntervalMsStep = this.scanIntervalMsStep;
            defaultTaskCoordinator.minScanIntervalMs = this.minScanIntervalMs;
            defaultTaskCoordinator.heartbeatTimeoutMs = this.heartbeatTimeoutMs;
            defaultTaskCoordinator.taskRepository = this.taskRepository;
            if (this.locker == null) {
                this.locker = new LocalCoordinatorLocker();
            }
            defaultTaskCoordinator.locker = this.locker;
            if (this.runners == null) {
                this.runners = Collections.emptyList();
            }
            defaultTaskCoordinator.taskRunners = this.runners;
            return defaultTaskCoordinator;
        }
    }

    /**
     * 任务扫描线程
     */
    class ScanTask implements Runnable {

        /**
         * The executor's submit would hide an exception inside a Future nobody reads, so errors
         * are logged here instead.
         */
        @Override
        public void run() {
            try {
                doScan();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Serves only as the wheel entry that drives scanning; it records the interval chosen at the
     * latest notice.
     */
    static class Carrier {

        private long lastScanInterval;

        public Carrier(long lastScanInterval) {
            this.lastScanInterval = lastScanInterval;
        }

        public long getLastScanInterval() {
            return lastScanInterval;
        }

        public void setLastScanInterval(long lastScanInterval) {
            this.lastScanInterval = lastScanInterval;
        }
    }

    /**
     * 定时触发任务扫描
     */
    class TaskCoordinatorTimeoutNotification implements TimeoutNotification<Carrier> {

        /**
         * Submit is rejected when one scan is running and one is waiting, and that round is
         * skipped. A new random interval is returned either way, so the cycle never stops on its
         * own.
         */
        @Override
        public long notice(Carrier carrier) {
            // 定时器一旦被触发就重新规划下一次扫描间隔
            try {
                scanWorker.submit(new ScanTask());
            } catch (RejectedExecutionException ex) {
                log.debug("Two scans are already under way, this one is skipped.");
            }
            int ms = nextScanWaitTimeMs();
            carrier.setLastScanInterval(ms);
            return ms;
        }


    }

}
