/*
 * Tests the cloudshell task pipeline inside the Spring context from CloudshellTestSupport. Tasks
 * and operations are written through jdbc or the repositories, and TaskRepository is a spy so that
 * one test can hold a scan open. Each test starts with the shared coordinator shut down, so its
 * background scans cannot claim rows a test inserts, and the coordinator is restarted afterwards.
 * Runner tests build their own DefaultPlatformTaskRunner, hand it a task with takeOver, and poll
 * until the runner is idle. They then read the task's pc, which holds the id of the last applied
 * operation.
 */
package com.calnelor.cloudshell.runner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;

import com.calnelor.CloudshellTestSupport;
import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.TaskOperationFactory;
import com.calnelor.cloudshell.operation.serialization.AccountTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.RoleTaskOperationDataSerialization;
import com.calnelor.cloudshell.runner.impl.DefaultPlatformTaskRunner;
import com.calnelor.cloudshell.runner.impl.DefaultTaskCoordinator;
import com.calnelor.entity.Account;
import com.calnelor.entity.Role;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.repository.cloudshell.TaskRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Which tasks the coordinator's scan picks, and how a runner batches and applies a task's operations.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
@TestPropertySource(properties = "cloudshell.runner.operation-threshold=3")
class TaskRunnerTest extends CloudshellTestSupport {

    /**
     * A spy rather than a plain bean, so the shutdown test can stub scan while the other tests
     * reach the real queries.
     */
    @SpyBean
    private TaskRepository taskRepository;
    @Autowired
    private TaskOperationRepository taskOperationRepository;
    @Autowired
    private DefaultTaskCoordinator coordinator;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private TaskOperationFactory taskOperationFactory;

    /**
     * Shut down before each test so the coordinator's scans cannot pick up tasks inserted below
     * and run them outside the test's control; the first test restarts it itself when it wants the
     * real pipeline.
     */
    @BeforeEach
    void pauseCoordinator() {
        coordinator.shutdown();
    }

    @AfterEach
    void resumeCoordinator() {
        coordinator.startUp();
    }

    @Test
    void runTaskAppliesEveryPlannedOperationOnce() throws Exception {
        // Running precheck then complete for the org and function steps creates the operations
        // that the run will apply.
        long taskId = createTask();
        for (String step : Arrays.asList("org", "function")) {
            stream("/api/cloudshell/tasks/" + taskId + "/steps/" + step + "/precheck");
            stream("/api/cloudshell/tasks/" + taskId + "/steps/" + step + "/complete");
        }
        // The run is finished when pc reaches the largest operation id of this task.
        long lastId = jdbc.queryForObject("select max(id) from cloudshell_task_operation where task_id = ?", Long.class, taskId);
        // More than 3 operations against the class's operation-threshold=3 means the run spans at
        // least two batches.
        assertThat(jdbc.queryForObject("select count(*) from cloudshell_task_operation where task_id = ?", Integer.class, taskId))
                .isGreaterThan(3);

        // The run goes through the coordinator, so it is started here instead of waiting for the
        // after-each hook.
        coordinator.startUp();
        post("/api/cloudshell/tasks/" + taskId + "/run", null);
        JsonNode task = awaitTask(taskId, t -> "EXECUTING".equals(t.get("status").asText()));
        waitUntil(() -> taskRepository.query(taskId).get().getPc() == lastId);

        assertThat(jdbc.queryForList("select org_id from org_struct where org_id in (3003, 3008)", Long.class)).hasSize(2);
        assertThat(jdbc.queryForList("select service_package_id from service_package", Long.class)).contains(5002L, 5003L);
        // With pc at the last operation the task has nothing left, so the scan no longer offers
        // it.
        assertThat(taskRepository.scan(300_000, "-")).isEmpty();
        // Waiting a second and reading pc again checks that no second pass moves it.
        Thread.sleep(1000);
        assertThat(taskRepository.query(taskId).get().getPc()).isEqualTo(lastId);
        assertThat(task.get("taskId").asLong()).isEqualTo(taskId);
    }

    @Test
    void scanPicksUnclaimedOrStaleTasksWithOperationsLeft() {
        // Ten minutes old, well past the 300_000 ms timeout passed to scan below.
        long stale = System.currentTimeMillis() - 600_000;
        // Task 1 has pc 10, equal to its only operation id, so nothing is left; 2 is claimed by r1
        // with a fresh heartbeat; 3 is PRECREATE; 4 is claimed by r2 with a stale heartbeat; 5 is
        // unclaimed, with runner "-" and pc 0.
        insertTask(1, "CREATED", "-", 10, 0);
        insertTask(2, "EXECUTING", "r1", 0, System.currentTimeMillis());
        insertTask(3, "PRECREATE", "-", 0, 0);
        insertTask(4, "EXECUTING", "r2", 0, stale);
        insertTask(5, "CREATED", "-", 0, 0);
        // One operation per task, with id taskId * 10, so task 1's pc of 10 already covers its
        // only one.
        for (long taskId = 1; taskId <= 5; taskId++) {
            jdbc.update("insert into cloudshell_task_operation (id, task_id, target, operation, data) values (?, ?, 'ROLE', 'SAVE', X'00')",
                    taskId * 10, taskId);
        }

        // Only 4 and 5 qualify, and the stale claim on 4 comes out first.
        assertThat(taskRepository.scan(300_000, "-")).get().extracting("id").isEqualTo(4L);
        // A fresh heartbeat makes the claim on 4 live again, leaving 5.
        jdbc.update("update cloudshell_task set heartbeat = ? where id = 4", System.currentTimeMillis());
        assertThat(taskRepository.scan(300_000, "-")).get().extracting("id").isEqualTo(5L);
        // 50 is task 5's only operation id, so after this no task has operations left.
        taskRepository.updatePc(5, 50);
        assertThat(taskRepository.scan(300_000, "-")).isEmpty();
    }

    @Test
    void runnerBatchesByTargetAndTypeFromItsPc() throws Exception {
        insertTask(100, "CREATED", "-", 0, 0);
        List<CloudshellTaskOperation> operations = new ArrayList<>();
        for (TaskOperationTarget target : Arrays.asList(TaskOperationTarget.ROLE, TaskOperationTarget.ROLE, TaskOperationTarget.ROLE,
                TaskOperationTarget.ROLE, TaskOperationTarget.ROLE, TaskOperationTarget.COMPANY, TaskOperationTarget.COMPANY)) {
            CloudshellTaskOperation operation = new CloudshellTaskOperation();
            operation.setTaskId(100L);
            operation.setTarget(target);
            operation.setOperation(TaskOperationType.SAVE);
            operation.setData(new byte[]{(byte) operations.size()});
            operations.add(operation);
        }
        // Index 6 becomes a DELETE and index 0 moves to the end, so the order by id is 1, 2, 3, 4,
        // 5, 6, 0, where each operation's data byte is its original index.
        operations.get(6).setOperation(TaskOperationType.DELETE);
        operations.add(operations.remove(0));
        taskOperationRepository.build(operations);
        // Setting pc to the id of index 1 marks that operation as already applied, so the runner
        // resumes at index 2.
        long resumeAfter = operations.get(0).getId();
        taskRepository.updatePc(100, resumeAfter);

        List<String> batches = new ArrayList<>();
        // Threshold 2, with recorders in place of real operations.
        DefaultPlatformTaskRunner runner = DefaultPlatformTaskRunner.Builder.anDefaultTaskRunner()
                .withTransactionTemplate(transactionTemplate)
                .withTaskRepository(taskRepository)
                .withTaskOperationRepository(taskOperationRepository)
                .withTaskOperationFactory(new TaskOperationFactory(Arrays.asList(
                        recorder(TaskOperationTarget.ROLE, batches), recorder(TaskOperationTarget.COMPANY, batches))))
                .withOperationThreshold(2)
                .buildWithInit();
        try {
            assertThat(runner.takeOver(taskRepository.query(100).get())).isTrue();
            long lastId = operations.get(operations.size() - 1).getId();
            // Waits until the last operation by id, index 0, is applied.
            waitUntil(() -> runner.isIdle() && taskRepository.query(100).get().getPc() == lastId);
        } finally {
            runner.destroy();
        }

        // Trace: 2 and 3 fill the threshold of 2; 4 goes out alone when the target switches to
        // COMPANY; 5 goes out alone when the type switches to DELETE; 6 goes out alone when the
        // target switches back to ROLE; 0 is flushed at the end; 1 was at pc and never appears.
        assertThat(batches).containsExactly("ROLE SAVE [2, 3]", "ROLE SAVE [4]", "COMPANY SAVE [5]", "COMPANY DELETE [6]", "ROLE SAVE [0]");
        // Applying every operation leaves the status at EXECUTING.
        assertThat(taskRepository.query(100).get().getStatus().name()).isEqualTo("EXECUTING");
    }

    @Test
    void shutdownDuringAScanKeepsTheCoordinatorStopped() throws Exception {
        // scanning signals that a scan has entered the stub; release lets that scan go on to the
        // real query.
        CountDownLatch scanning = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger scans = new AtomicInteger();
        doAnswer(call -> {
            scans.incrementAndGet();
            scanning.countDown();
            release.await(10, TimeUnit.SECONDS);
            return call.callRealMethod();
        }).when(taskRepository).scan(anyLong(), anyString());

        coordinator.startUp();
        // Shutdown is called while that first scan is still blocked inside the repository.
        assertThat(scanning.await(10, TimeUnit.SECONDS)).isTrue();
        coordinator.shutdown();
        release.countDown();
        // Gives the released scan 600 ms to finish; the count taken then must not grow over the
        // next 1.5 s.
        Thread.sleep(600);
        int settled = scans.get();
        Thread.sleep(1500);
        assertThat(scans.get()).isEqualTo(settled);
    }

    @Test
    void aBatchThatFailsToApplyLeavesThePcBeforeIt() throws Exception {
        // The long name and username are expected to make applying each operation fail: the checks
        // below require pc to stay 0 and no role 4901 row to exist.
        Role role = new Role();
        role.setId(4901L);
        role.setName(StringUtils.repeat("x", 300));
        Account account = new Account();
        account.setAccountId(8901L);
        account.setUsername(StringUtils.repeat("x", 200));
        insertTask(201, "CREATED", "-", 0, 0);
        insertTask(202, "CREATED", "-", 0, 0);
        taskOperationRepository.build(Arrays.asList(
                operation(201, TaskOperationTarget.ROLE, new RoleTaskOperationDataSerialization().serialize(role)),
                operation(202, TaskOperationTarget.ACCOUNT, new AccountTaskOperationDataSerialization().serialize(account))));

        DefaultPlatformTaskRunner runner = DefaultPlatformTaskRunner.Builder.anDefaultTaskRunner()
                .withTaskRepository(taskRepository)
                .withTaskOperationRepository(taskOperationRepository)
                .withTaskOperationFactory(taskOperationFactory)
                .withNoTransaction(true)
                .buildWithInit();
        try {
            // The same runner takes both tasks in turn, so after the first failure it must still
            // accept and process the second.
            for (long taskId : new long[]{201, 202}) {
                assertThat(runner.takeOver(taskRepository.query(taskId).get())).isTrue();
                waitUntil(runner::isIdle);
                assertThat(taskRepository.query(taskId).get().getPc()).isZero();
            }
        } finally {
            runner.destroy();
        }
        assertThat(jdbc.queryForObject("select count(*) from role where id = 4901", Integer.class)).isZero();
    }

    /**
     * data.array() takes the whole backing array regardless of position and limit, so the
     * serializer's buffer must be array-backed and filled exactly.
     */
    private static CloudshellTaskOperation operation(long taskId, TaskOperationTarget target, ByteBuffer data) {
        CloudshellTaskOperation operation = new CloudshellTaskOperation();
        operation.setTaskId(taskId);
        operation.setTarget(target);
        operation.setOperation(TaskOperationType.SAVE);
        operation.setData(data.array());
        return operation;
    }

    /**
     * Records calls instead of applying them, writing each item as its first byte; the single-item
     * form goes through the batch form, so both paths record alike.
     */
    private static TaskOperation recorder(TaskOperationTarget target, List<String> batches) {
        return new TaskOperation() {
            @Override
            public TaskOperationTarget supportTarget() {
                return target;
            }

            @Override
            public void operate(TaskOperationType operationType, ByteBuffer byteBuffer) {
                operate(operationType, List.of(byteBuffer));
            }

            @Override
            public void operate(TaskOperationType operationType, Collection<ByteBuffer> list) {
                batches.add(target + " " + operationType + " " + list.stream().map(b -> (int) b.get(0)).collect(Collectors.toList()));
            }
        };
    }

    /**
     * Both tenants are T1001 and create_task_user_id is 0; status, pc, runner and heartbeat are
     * the columns the scan test varies.
     */
    private void insertTask(long id, String status, String runner, long pc, long heartbeat) {
        jdbc.update("insert into cloudshell_task (id, source_tenant_code, target_tenant_code, status, pc, runner, heartbeat, create_task_user_id, create_time) "
                + "values (?, 'T1001', 'T1001', ?, ?, ?, ?, 0, current_timestamp)", id, status, pc, runner, heartbeat);
    }
}
