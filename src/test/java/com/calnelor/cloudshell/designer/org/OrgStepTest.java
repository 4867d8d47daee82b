/*
 * Drives the org step of a sync task through its HTTP endpoints and checks both the streamed
 * events and the rows the server stores. Each test creates a task and runs precheck, which builds
 * and stores the org scheme. Some tests then adjust participants, complete the step to write task
 * operations, or run the task. The private helpers build step URLs, post adjust requests and read
 * the stored ORG_SCHEME back as participant id to merge state and merged name. Adjust and complete
 * both act on the scheme that precheck stored, so precheck has to run first.
 */
package com.calnelor.cloudshell.designer.org;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.CloudshellTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The org step over HTTP: design, adjust, plan and run against the stand-in's org tree (source) and the local part of it.
 */
@DirtiesContext
class OrgStepTest extends CloudshellTestSupport {

    /**
     * Builds the URL for one org-step job; for example, task 7 with "adjust" gives
     * /api/cloudshell/tasks/7/steps/org/adjust.
     */
    private String step(long taskId, String job) {
        return "/api/cloudshell/tasks/" + taskId + "/steps/org/" + job;
    }

    /**
     * The org id is sent as a bare number and the server resolves it against S- participants:
     * 99999 comes back as S-99999 in the error message.
     */
    private JsonNode adjust(long taskId, long orgId, String operation) throws Exception {
        return post(step(taskId, "adjust"), "{\"id\":" + orgId + ",\"operation\":\"" + operation + "\"}");
    }

    /** Participant id → "mergeState name" of the stored scheme. */
    private Map<String, String> stored(long taskId) throws Exception {
        // queryForObject throws when the task has no ORG_SCHEME row, so this helper only works
        // after precheck has stored one.
        byte[] json = jdbc.queryForObject("select schemes from cloudshell_task_design_schemes where task_id = ? and target = 'ORG_SCHEME'",
                byte[].class, taskId);
        Map<String, String> states = new HashMap<>();
        // Keys keep the S- or T- side prefix, and values join merge state and merged name with a
        // space. A node without a merged name gives an empty name, because at() yields a missing
        // node whose asText is empty.
        for (JsonNode node : MAPPER.readTree(json).get("nodes")) {
            JsonNode value = node.get("value");
            states.put(value.get("id").asText(), value.get("mergeState").asText() + " " + value.at("/merged/name").asText());
        }
        return states;
    }

    @Test
    void precheckStreamsMergedTreeOnceOnly() throws Exception {
        long taskId = createTask();

        // The last streamed event carries the result; its data is the root of the merged tree, org
        // 3001, with the rest nested under children.
        List<JsonNode> events = stream(step(taskId, "precheck"));
        JsonNode root = events.get(events.size() - 1);
        assertThat(root.get("type").asText()).isEqualTo("FINISHED");
        assertThat(root.at("/data/id").asLong()).isEqualTo(3001);
        assertThat(root.at("/data/children").findValuesAsText("name")).contains("Acme Headquarters", "Acme Trading", "Finance");
        // findParents collects every object carrying an id field, so this finds org 3003 at any
        // depth below the root.
        JsonNode trading = root.at("/data/children").findParents("id").stream()
                .filter(node -> node.get("id").asLong() == 3003).findFirst().orElseThrow();
        assertThat(trading.get("mergeState").asText()).isEqualTo("CREATED");
        assertThat(trading.at("/merged/company/taxNum").asText()).isEqualTo("91310000ACME00002X");
        // The stored scheme holds nodes from both sides: T-3004 is a local node left unchanged,
        // while S-3007 is a source node to be created.
        assertThat(stored(taskId)).containsEntry("T-3004", "NO_CHANGE Finance").containsEntry("S-3007", "CREATED East Sales Team");

        // A second precheck on the same task does not rebuild the scheme; instead its first event
        // reports that the scheme already exists.
        List<JsonNode> again = stream(step(taskId, "precheck"));
        assertThat(again.get(0).get("message").asText()).contains("already exists");
    }

    @Test
    void excludedSubtreeIsRestoredByInclude() throws Exception {
        long taskId = createTask();
        stream(step(taskId, "precheck"));

        // Excluding 3003 cascades to its descendant 3007, while the sibling 3008 keeps its CREATED
        // state.
        assertThat(adjust(taskId, 3003, "EXCLUDE").get("success").asBoolean()).isTrue();
        assertThat(stored(taskId)).containsEntry("S-3003", "EXCLUDE Acme Trading").containsEntry("S-3007", "EXCLUDE East Sales Team")
                .containsEntry("S-3008", "CREATED Acme Logistics");

        // Including 3003 again restores the whole subtree to CREATED, including 3006, which the
        // first check did not look at.
        assertThat(adjust(taskId, 3003, "INCLUDE").get("success").asBoolean()).isTrue();
        assertThat(stored(taskId)).containsEntry("S-3003", "CREATED Acme Trading").containsEntry("S-3006", "CREATED Sales Department")
                .containsEntry("S-3007", "CREATED East Sales Team");

        // An id that is not in the scheme only yields a message; no node changes, and the local
        // root T-3001 stays un-excluded.
        JsonNode unknown = adjust(taskId, 99999, "EXCLUDE");
        assertThat(unknown.get("message").asText()).isEqualTo("The participant (S-99999) is not in the scheme.");
        assertThat(stored(taskId).get("T-3001")).doesNotStartWith("EXCLUDE");
    }

    @Test
    void planEndsItsStreamAndClosesTheScheme() throws Exception {
        long taskId = createTask();
        stream(step(taskId, "precheck"));

        // Complete emits a single FINISHED event and writes operations targeting only COMPANY and
        // ORGANIZATION, exactly two of them COMPANY.
        List<JsonNode> events = stream(step(taskId, "complete"));
        assertThat(events).extracting(event -> event.get("type").asText()).containsExactly("FINISHED");
        assertThat(jdbc.queryForList("select target from cloudshell_task_operation where task_id = ?", String.class, taskId))
                .containsOnly("COMPANY", "ORGANIZATION").filteredOn("COMPANY"::equals).hasSize(2);

        // Once complete has run, the scheme is closed, so a later adjust fails with an "is
        // finished" message instead of changing state.
        JsonNode adjust = adjust(taskId, 3003, "EXCLUDE");
        assertThat(adjust.get("success").asBoolean()).isFalse();
        assertThat(adjust.get("message").asText()).contains("is finished");
    }

    @Test
    @DirtiesContext(methodMode = DirtiesContext.MethodMode.AFTER_METHOD)
    void runWritesCreatedOrgsAndCompaniesButNotExcludedOnes() throws Exception {
        long taskId = createTask();
        stream(step(taskId, "precheck"));
        // Excluding 3006 before complete keeps 3006 and its child 3007 out of org_struct. Only
        // 3003 and 3008 are written, each under 3001, with a parent_ids path of the form
        // 3001#self#.
        adjust(taskId, 3006, "EXCLUDE");
        stream(step(taskId, "complete"));

        // The run is asynchronous, so waitUntil polls until both created orgs are present before
        // anything is asserted.
        post("/api/cloudshell/tasks/" + taskId + "/run", null);
        waitUntil(() -> jdbc.queryForObject("select count(*) from org_struct where org_id in (3003, 3008)", Integer.class) == 2);

        assertThat(jdbc.queryForList("select concat(org_id, ' ', parent_id, ' ', parent_ids) from org_struct where org_id in (3003, 3006, 3007, 3008)",
                String.class)).containsExactlyInAnyOrder("3003 3001 3001#3003#", "3008 3001 3001#3008#");
        assertThat(jdbc.queryForList("select c.company_code from org_struct o join company c on c.company_id = o.company_id"
                + " where o.org_id in (3002, 3003, 3008)", String.class)).containsExactlyInAnyOrder("ACME-HQ", "ACME-TRD", "ACME-LOG");
        // Only three companies exist after the run, which shows that orgs whose companies already
        // match reuse them rather than adding rows.
        assertThat(jdbc.queryForObject("select count(*) from company", Integer.class)).isEqualTo(3);
    }

    @Test
    void taxNumberBoundUnderAnotherTenantMarksConflict() throws Exception {
        // Binds a tax number that org 3008's company also uses to org 99 under tenant 99, so
        // precheck finds it taken by another tenant.
        jdbc.update("insert into tenant (tenant_id, tenant_code, tenant_name, status) values (99, 'OTHER', 'Other', 1)");
        jdbc.update("insert into company (company_id, company_name, company_code, tax_num) values (99, 'Other', 'O', ?)", "91310000ACME00003X");
        jdbc.update("insert into org_struct (org_id, tenant_id, org_name, org_code, org_type, parent_id, parent_ids, company_id, status)"
                + " values (99, 99, 'Other', 'O', '1', 0, '99#', 99, 1)");
        try {
            long taskId = createTask();
            stream(step(taskId, "precheck"));
            assertThat(stored(taskId)).containsEntry("S-3008", "CONFLICT Acme Logistics").containsEntry("S-3003", "CREATED Acme Trading");
        } finally {
            jdbc.update("delete from org_struct where org_id = 99");
            jdbc.update("delete from company where company_id = 99");
            jdbc.update("delete from tenant where tenant_id = 99");
        }
    }
}
