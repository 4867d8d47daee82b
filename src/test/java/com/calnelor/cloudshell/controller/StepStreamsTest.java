/*
 * Checks over HTTP that the role step's complete stream finishes, records a finish time and
 * refuses to run again, and that an unknown task, an unknown step or a malformed adjust body each
 * get a 400 answer.
 */
package com.calnelor.cloudshell.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.CloudshellTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The precheck and complete streams end, with a result or with an error.
 */
class StepStreamsTest extends CloudshellTestSupport {

    @Test
    void completeEndsAfterThePlanIsStoredAndRefusesASecondPlan() throws Exception {
        long taskId = createTask();
        // The precheck stream is read to its end only so that a plan exists for complete to store;
        // its events are not checked.
        stream("/api/cloudshell/tasks/" + taskId + "/steps/role/precheck");

        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + "/steps/role/complete");
        assertThat(events.get(events.size() - 1).get("type").asText()).isEqualTo("FINISHED");
        assertThat(jdbc.queryForObject("select finish_time from cloudshell_task_design_schemes where task_id = ?", Long.class, taskId))
                .isPositive();

        // A second complete on a finished plan yields exactly one item, and its message says the
        // plan is finished.
        List<JsonNode> again = stream("/api/cloudshell/tasks/" + taskId + "/steps/role/complete");
        assertThat(again).hasSize(1);
        assertThat(again.get(0).get("message").asText()).contains("is finished");
    }

    @Test
    void unknownTaskStepOrMalformedAdjustmentIsRefused() throws Exception {
        HttpResponse<String> task = send("GET", url("/api/cloudshell/tasks/42/steps/org/precheck"), null);
        assertThat(task.statusCode()).isEqualTo(400);
        assertThat(MAPPER.readTree(task.body()).get("message").asText()).isEqualTo("The specified task (42) does not exist.");

        long taskId = createTask();
        // An unknown step name is refused even though the task exists.
        assertThat(send("GET", url("/api/cloudshell/tasks/" + taskId + "/steps/nope/complete"), null).statusCode()).isEqualTo(400);
        // The body {oops is not valid JSON.
        HttpResponse<String> malformed = send("POST", url("/api/cloudshell/tasks/" + taskId + "/steps/user-account/adjust"), "{oops");
        assertThat(malformed.statusCode()).isEqualTo(400);
        assertThat(MAPPER.readTree(malformed.body()).get("success").asBoolean()).isFalse();
        // No design scheme row exists afterwards: the refused adjust, sent without any precheck,
        // stored nothing.
        assertThat(jdbc.queryForObject("select count(*) from cloudshell_task_design_schemes where task_id = ?", Integer.class, taskId))
                .isZero();
    }
}
