/*
 * Exercises the function step end to end. precheck streams a graph that merges tenant, package,
 * resource set and resource nodes and stores it as a FUNCTION_SCHEME. adjust edits the stored
 * scheme, complete writes operations, and run applies them to the local tables. Node ids have the
 * form prefix-type-id, such as S-RESOURCE_CODE-7007, and target-side nodes use the T- prefix. One
 * test skips HTTP and feeds FunctionGraphBuilder paged lambdas. After each test marked
 * DirtiesContext the context is rebuilt, and the new context gets a new random database.
 */
package com.calnelor.cloudshell.designer.function;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.CloudshellTestSupport;
import com.calnelor.cloudshell.designer.function.graph.builder.FunctionGraphBuilder;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The function step over HTTP: precheck, adjust, complete, and the run's effect on the local tables. The tests
 * that write local tables dirty the context, so every test starts from stubs/local-data.sql.
 */
@DirtiesContext
class FunctionStepTest extends CloudshellTestSupport {

    /**
     * The path segment shared by every step URL in this class.
     */
    private static final String STEP = "/steps/function/";

    @Test
    void precheckStreamsMergedGraphTenantFirstThenPackagesSetsAndResources() throws Exception {
        long taskId = createTask();
        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        // The last event carries the finished graph under data, with nodes and edges arrays.
        JsonNode last = events.get(events.size() - 1);
        assertThat(last.get("type").asText()).isEqualTo("FINISHED");
        List<String> types = new ArrayList<>();
        last.at("/data/nodes").forEach(node -> types.add(node.get("participantType").asText()));
        assertThat(types.get(0)).isEqualTo("TENANT");
        // The comparator ranks types by their index in order(), so a RESOURCE_SET node listed
        // before a SERVICE_PACKAGE node would fail the check.
        assertThat(types).containsSubsequence("SERVICE_PACKAGE", "RESOURCE_SET", "RESOURCE_CODE")
                .isSortedAccordingTo((a, b) -> order(a) - order(b));

        // Merge states keyed by the node id each edge leads to.
        Map<String, String> states = edgeStates(last.get("data"));
        // The target package 5001 is marked EXCLUDE, while the source package 5002, set 6003 and
        // resource 7007 are CREATED.
        assertThat(states).containsEntry("T-SERVICE_PACKAGE-5001", "EXCLUDE")
                .containsEntry("S-SERVICE_PACKAGE-5002", "CREATED")
                .containsEntry("S-RESOURCE_SET-6003", "CREATED")
                .containsEntry("S-RESOURCE_CODE-7007", "CREATED");
        // The merged entity of source resource 7007 points to parent 7006, the same parent the run
        // test later expects in the resource table.
        assertThat(node(last.get("data"), "S-RESOURCE_CODE-7007").at("/merged/entity/parentId").asLong()).isEqualTo(7006);
        // Precheck stores exactly one FUNCTION_SCHEME row for the task.
        assertThat(jdbc.queryForObject("select count(*) from cloudshell_task_design_schemes where task_id = ? and target = 'FUNCTION_SCHEME'",
                Integer.class, taskId)).isEqualTo(1);
    }

    @Test
    void adjustExcludesAndIncludesPackage() throws Exception {
        long taskId = createTask();
        // Adjust works on the scheme that precheck stored, so precheck has to run first.
        stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        assertThat(adjust(taskId, "EXCLUDE").at("/success").asBoolean()).isTrue();
        JsonNode stored = storedScheme(taskId);
        // Excluding package 5002 also excludes its set 6003 and leaves the other package 5003
        // CREATED, as read back from the stored scheme rather than from the answer.
        assertThat(edgeStates(stored)).containsEntry("S-SERVICE_PACKAGE-5002", "EXCLUDE")
                .containsEntry("S-RESOURCE_SET-6003", "EXCLUDE").containsEntry("S-SERVICE_PACKAGE-5003", "CREATED");

        assertThat(adjust(taskId, "INCLUDE").at("/success").asBoolean()).isTrue();
        stored = storedScheme(taskId);
        // Including the package again puts both it and its set back to CREATED.
        assertThat(edgeStates(stored)).containsEntry("S-SERVICE_PACKAGE-5002", "CREATED").containsEntry("S-RESOURCE_SET-6003", "CREATED");
        JsonNode merged = node(stored, "S-SERVICE_PACKAGE-5002").get("merged");
        // The merged node still holds package 5002 and its code SP-SALES after the round trip.
        assertThat(merged.get("id").asLong()).isEqualTo(5002);
        assertThat(merged.at("/entity/servicePackageCode").asText()).isEqualTo("SP-SALES");
    }

    @Test
    void completeWritesOperationsOfEveryKind() throws Exception {
        long taskId = createTask();
        stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        // complete needs the scheme from precheck, so the precheck stream is read first.
        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + STEP + "complete");
        assertThat(events.get(events.size() - 1).get("type").asText()).isEqualTo("FINISHED");
        // The distinct operation targets must match these six exactly: a missing kind or an extra
        // kind fails the check.
        assertThat(jdbc.queryForList("select distinct target from cloudshell_task_operation where task_id = ?", String.class, taskId))
                .containsExactlyInAnyOrder("CUSTOMIZATION_SERVICE_PACKAGE", "TENANT_SERVICE_PACKAGE", "RESOURCE_SET",
                        "CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET", "RESOURCE_CODE", "RESOURCE_SET_RESOURCE_CODE");
        // A positive finish_time marks the scheme as completed.
        assertThat(jdbc.queryForObject("select finish_time from cloudshell_task_design_schemes where task_id = ?", Long.class, taskId))
                .isPositive();
    }

    @Test
    @DirtiesContext
    void runAppliesPackagesSetsResourcesAndTheirRelations() throws Exception {
        // Runs the whole pipeline: precheck, complete, then run. The method-level DirtiesContext
        // throws away the changed tables afterwards.
        long taskId = createTask();
        stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");
        stream("/api/cloudshell/tasks/" + taskId + STEP + "complete");
        post("/api/cloudshell/tasks/" + taskId + "/run", null);
        // The highest operation id written for this task; the loop below treats pc reaching it as
        // the end of the run.
        long lastOperation = jdbc.queryForObject("select max(id) from cloudshell_task_operation where task_id = ?", Long.class, taskId);
        // Polls up to 150 times, 200 ms apart. On timeout the loop just ends, and the table
        // assertions below report whatever is missing.
        for (int i = 0; i < 150 && jdbc.queryForObject("select pc from cloudshell_task where id = ?", Long.class, taskId) < lastOperation; i++) {
            Thread.sleep(200);
        }

        assertThat(jdbc.queryForObject("select status from service_package where service_package_id = 5002", Integer.class)).isEqualTo(1);
        assertThat(count("select count(*) from tenant_service_rel where tenant_id = 1001 and service_package_id in (5002, 5003)")).isEqualTo(2);
        assertThat(count("select count(*) from resourceset where resourceset_id in (6003, 6004)")).isEqualTo(2);
        // 5002 keeps Invoice Query (6002), which the existing 5001 holds too
        assertThat(count("select count(*) from service_resourceset_rel where service_package_id = 5002 and resourceset_id in (6002, 6003)")).isEqualTo(2);
        // Resource 7007 is stored with parent 7006, matching the merged graph from precheck.
        assertThat(jdbc.queryForMap("select parent_id, status from resource where resource_id = 7007")).containsValues(7006L, 1);
        assertThat(count("select count(*) from resourceset_resource_rel where resourceset_id = 6003 and resource_id = 7006")).isEqualTo(1);
        // Exactly one row with this code exists afterwards, so the run did not insert a second
        // copy.
        assertThat(count("select count(*) from resource where resource_code = 'xforce:invoice:export'")).isEqualTo(1);
    }

    @Test
    @DirtiesContext
    void nameOrCodeAlreadyInTargetForSameAppMarksSourceNodeInvalid() throws Exception {
        // These rows are inserted before the task is created, so the target graph built during
        // precheck contains them; the method-level DirtiesContext discards this database
        // afterwards.
        jdbc.update("insert into service_package (service_package_id, app_id, service_package_code, service_package_name, status) values "
                + "(5901, 9001, 'SP-OTHER', 'Admin Package', 1), (5902, 9001, 'SP-OTHER2', 'Sales Package', 1)");
        jdbc.update("insert into resource (resource_id, app_id, resource_code, resource_name, status) values "
                + "(7901, 9002, 'xforce:sales:orderCreate', 'Local', 1), (7902, 9001, 'xforce:sales:order', 'Local', 1)");
        long taskId = createTask();
        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        // A null value in the map comes from a JSON null mergeState, which edgeStates keeps as
        // null.
        Map<String, String> states = edgeStates(events.get(events.size() - 1).get("data"));
        // same name and app: not created; same name under another app: created
        assertThat(states).containsEntry("S-SERVICE_PACKAGE-5003", null).containsEntry("S-SERVICE_PACKAGE-5002", "CREATED");
        // same code and app: not created; same code under another app: created
        assertThat(states).containsEntry("S-RESOURCE_CODE-7007", null).containsEntry("S-RESOURCE_CODE-7006", "CREATED");
    }

    @Test
    void resourcesetsAndResourcesBeyondOnePageAreAllRead() {
        // A plain builder test with no HTTP: one tenant, one package, two sets belonging to
        // package 2, and two resources that both sit in set 11.
        Tenant tenant = new Tenant();
        tenant.setTenantId(1L);
        ServicePackage servicePackage = new ServicePackage();
        servicePackage.setServicePackageId(2L);
        List<Resourceset> sets = new ArrayList<>();
        List<Resource> resources = new ArrayList<>();
        for (long i = 1; i <= 2; i++) {
            Resourceset set = new Resourceset();
            set.setResourcesetId(10 + i);
            set.setPackageId(2L);
            sets.add(set);
            Resource resource = new Resource();
            resource.setResourceId(20 + i);
            resource.setResourceCode("xforce:a:r" + i);
            resource.setResourcesetId(11L);
            resources.add(resource);
        }
        // The fetch lambdas answer like paged queries. Packages come back only when the query
        // carries a tenant id, and resources only for the requested set ids, so the builder has to
        // pass ids down from the parent levels.
        FunctionGraphBuilder.FetchFunctions target = FunctionGraphBuilder.FetchFunctions.builder()
                .tenantFunction((q, p) -> new PageImpl<>(List.of(tenant)))
                .packageFunction((q, p) -> q.getTenantId() == null ? Page.empty() : new PageImpl<>(List.of(servicePackage)))
                .resourcesetFunction((q, p) -> page(sets, p))
                .resourceFunction((q, p) -> q.getResourcesetIds() == null ? Page.empty() : page(resources.stream()
                        .filter(r -> q.getResourcesetIds().contains(r.getResourcesetId())).collect(Collectors.toList()), p)).build();

        List<String> ids = new ArrayList<>();
        // pageSize(1) splits every level into one-row pages: sets arrive as page 0 with 11 and
        // page 1 with 12, and resources as 21 and then 22.
        FunctionGraphBuilder.builder().tenantCode("T").type(DataType.TARGET).targetFetchFunctions(target).pageSize(1).toLevelGraph()
                .scan((parents, participant, inner) -> {
                    ids.add(participant.getId());
                    return LevelGraphScanConsumer.Action.CONTINUE;
                });
        // The ids 12 and 22 come only from second pages, so they appear only if the builder kept
        // fetching after the first page.
        assertThat(ids).contains("T-RESOURCE_SET-11", "T-RESOURCE_SET-12", "T-RESOURCE_CODE-21", "T-RESOURCE_CODE-22");
    }

    /**
     * Sends an adjust for package 5002 with the given operation, INCLUDE or EXCLUDE.
     */
    private JsonNode adjust(long taskId, String operation) throws Exception {
        return post("/api/cloudshell/tasks/" + taskId + STEP + "adjust",
                "{\"participantType\":\"SERVICE_PACKAGE\",\"id\":5002,\"operation\":\"" + operation + "\"}");
    }

    private JsonNode storedScheme(long taskId) throws Exception {
        // The schemes column holds the graph as JSON bytes, which are parsed directly.
        return MAPPER.readTree(jdbc.queryForObject("select schemes from cloudshell_task_design_schemes where task_id = ?", byte[].class, taskId));
    }

    private int count(String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }

    private static int order(String type) {
        // A participant type's rank; an unknown type gets -1 and sorts first.
        return List.of("TENANT", "SERVICE_PACKAGE", "RESOURCE_SET", "RESOURCE_CODE").indexOf(type);
    }

    private static JsonNode node(JsonNode graph, String id) {
        // Linear search by node id; an id that is not found fails the test.
        for (JsonNode node : graph.get("nodes")) {
            if (node.get("id").asText().equals(id)) {
                return node;
            }
        }
        throw new AssertionError("no node " + id);
    }

    /**
     * The merge state of the edge leading to each node.
     */
    private static Map<String, String> edgeStates(JsonNode graph) {
        Map<String, String> states = new HashMap<>();
        // An edge with the same target as an earlier one overwrites it. isNull is checked so that
        // a JSON null becomes a null value rather than the text null.
        graph.get("edges").forEach(edge -> states.put(edge.get("target").asText(),
                edge.get("mergeState").isNull() ? null : edge.get("mergeState").asText()));
        return states;
    }
}
