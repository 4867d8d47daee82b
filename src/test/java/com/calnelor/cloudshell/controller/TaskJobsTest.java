/*
 * Drives the task endpoints against the running application and checks both the JSON answers and,
 * through JdbcTemplate, the stored rows. The tests share one application context and database, so
 * the list checks use lower bounds and exclusions rather than exact totals, and the tenant test
 * removes the row it adds.
 */
package com.calnelor.cloudshell.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.CloudshellTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The task jobs over HTTP: create, list, get and run a task, and the environment and tenant prechecks.
 */
class TaskJobsTest extends CloudshellTestSupport {

    @Test
    void createdTaskIsStoredAndFound() throws Exception {
        long taskId = createTask();

        JsonNode task = get("/api/cloudshell/tasks/" + taskId);
        assertThat(task.at("/success").asBoolean()).isTrue();
        assertThat(task.at("/result/status").asText()).isEqualTo("PRECREATE");
        assertThat(task.at("/result/targetTenantCode").asText()).isEqualTo("T1001");
        // containsValues only requires that 0 and "-" both appear among the three columns, so a
        // new task has pc 0 and runner "-"; create_task_user_id is read but not checked.
        assertThat(jdbc.queryForMap("select pc, runner, create_task_user_id from cloudshell_task where id = ?", taskId))
                .containsValues(0L, "-");
    }

    @Test
    void unknownTaskIsAnsweredWithFailureCode() throws Exception {
        JsonNode task = get("/api/cloudshell/tasks/42");
        assertThat(task.at("/success").asBoolean()).isFalse();
        // get parses the body whatever the HTTP status, so the missing task is detected through
        // success false and this error code.
        assertThat(task.at("/code").asText()).isEqualTo("UCTSCM0007");
    }

    @Test
    void listFiltersByTaskIdStatusAndTenant() throws Exception {
        long first = createTask();
        long second = createTask();
        // Only the second task is run, which moves it to CREATED, so the status filter has to tell
        // the two tasks apart.
        post("/api/cloudshell/tasks/" + second + "/run", null);

        JsonNode byId = get("/api/cloudshell/tasks?taskId=" + first);
        assertThat(byId.at("/result/content")).hasSize(1);
        assertThat(byId.at("/result/content/0/taskId").asLong()).isEqualTo(first);

        // size=50 keeps the second task on the first page even when other tests have left tasks in
        // the shared database.
        JsonNode created = get("/api/cloudshell/tasks?status=CREATED&targetTenantCode=T1001&size=50");
        assertThat(created.at("/result/content").findValues("taskId")).extracting(JsonNode::asLong)
                .contains(second).doesNotContain(first);

        // A tenant code that no task targets gives an empty page with totalElements 0.
        JsonNode otherTenant = get("/api/cloudshell/tasks?targetTenantCode=NONE");
        assertThat(otherTenant.at("/result/totalElements").asLong()).isZero();

        JsonNode paged = get("/api/cloudshell/tasks?page=0&size=1");
        assertThat(paged.at("/result/content")).hasSize(1);
        // At least the two tasks created here exist, so a one-item page still reports two or more
        // in total.
        assertThat(paged.at("/result/totalElements").asLong()).isGreaterThanOrEqualTo(2);
    }

    @Test
    void runMovesPrecreateToCreatedOnlyOnce() throws Exception {
        long taskId = createTask();

        // run answers true while the task is still PRECREATE.
        assertThat(post("/api/cloudshell/tasks/" + taskId + "/run", null).at("/result").asBoolean()).isTrue();
        assertThat(get("/api/cloudshell/tasks/" + taskId).at("/result/status").asText()).isEqualTo("CREATED");

        // A second run is refused because the status is no longer PRECREATE, and the message names
        // both the current and the expected state.
        JsonNode again = post("/api/cloudshell/tasks/" + taskId + "/run", null);
        assertThat(again.at("/success").asBoolean()).isFalse();
        assertThat(again.at("/message").asText()).contains("The current state is CREATED", "expected state is PRECREATE");

        JsonNode unknown = post("/api/cloudshell/tasks/42/run", null);
        assertThat(unknown.at("/message").asText()).isEqualTo("The specified task (42) does not exist.");
    }

    @Test
    void prechecksAnswerFromEnvironmentAndTenants() throws Exception {
        assertThat(get("/api/cloudshell/env/precheck").at("/result").asBoolean()).isTrue();

        // Adds a local tenant with another code but the same name as the remote T1001, so the
        // precheck finds one full match and one match by name only.
        jdbc.update("insert into tenant (tenant_id, tenant_code, tenant_name, status) values (99, 'OTHER', 'Acme', 1)");
        JsonNode tenant = get("/api/cloudshell/tenants/T1001/precheck");
        assertThat(tenant.at("/result/remoteTenant/tenantName").asText()).isEqualTo("Acme");
        // Two local tenants come back: T1001 and the OTHER row added above.
        assertThat(tenant.at("/result/localTenants")).hasSize(2);
        for (JsonNode local : tenant.at("/result/localTenants")) {
            boolean sameCode = local.get("tenantCode").asText().equals("T1001");
            // codeMatch holds only for T1001, while nameMatch holds for both because both are
            // named Acme.
            assertThat(local.get("codeMatch").asBoolean()).isEqualTo(sameCode);
            assertThat(local.get("nameMatch").asBoolean()).isTrue();
        }
        // Removes the added tenant so other tests in the shared database see the original rows;
        // the delete runs only if the assertions above pass.
        jdbc.update("delete from tenant where tenant_id = 99");

        // NOPE gets no answer from the stub's tenant lookup, so the precheck fails with the
        // remote-access message.
        JsonNode unknown = get("/api/cloudshell/tenants/NOPE/precheck");
        assertThat(unknown.at("/success").asBoolean()).isFalse();
        assertThat(unknown.at("/message").asText()).isEqualTo("Remote tenant access fail!");
    }
}
