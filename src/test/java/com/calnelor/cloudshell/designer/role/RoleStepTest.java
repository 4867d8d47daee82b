/*
 * Checks the role step of a sync task over HTTP, together with the RoleGraphBuilder that produces
 * its graph. Tests run in @Order order: the HTTP precheck and adjust/complete flows first, then
 * two builder tests fed by in-memory fetch functions, and last the run that applies the plan to
 * the local role tables. Graph node ids combine side, kind and number, such as S-ROLE-4003 for a
 * source role. Edges go from role to resource set and from resource set to resource. The helpers
 * index a streamed or stored graph by those ids and look edges up, so each assertion can name a
 * node directly.
 */
package com.calnelor.cloudshell.designer.role;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.CloudshellTestSupport;
import com.calnelor.cloudshell.designer.role.graph.builder.RoleGraphBuilder;
import com.calnelor.cloudshell.operation.serialization.RoleResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.RoleTaskOperationDataSerialization;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The role step over HTTP: precheck, adjust, complete and the run's effect on the local tables.
 * The run comes last: it writes the local tables the other designs read.
 */
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoleStepTest extends CloudshellTestSupport {

    /**
     * Appended after the task id to reach a job of the role step, for example
     * .../tasks/7/steps/role/precheck.
     */
    private static final String STEP = "/steps/role/";

    @Test
    @Order(1)
    void precheckStreamsMergedGraphWithResourceSetsAndResourcesUnderRoles() throws Exception {
        long taskId = createTask();
        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        JsonNode last = events.get(events.size() - 1);
        assertThat(last.get("type").asText()).isEqualTo("FINISHED");
        // The FINISHED event's data is the merged graph itself, with nodes and edges arrays that
        // nodes() and edge() read.
        Map<String, JsonNode> nodes = nodes(last.get("data"));
        assertThat(nodes.get("S-ROLE-4003").get("mergeState").asText()).isEqualTo("CREATED");
        assertThat(nodes.get("S-ROLE-4003").at("/merged/entity/code").asText()).isEqualTo("SALES");
        assertThat(nodes.get("S-RESOURCE_CODE-7006").at("/merged/entity/resourceCode").asText()).isEqualTo("xforce:sales:order");
        // a source role whose code exists locally is excluded on the local node
        assertThat(nodes.get("T-ROLE-4001").get("mergeState").asText()).isEqualTo("EXCLUDE");
        // Edges are directed, so these two checks fix the chain role 4003 → set 6003 → resource
        // 7006 in the source graph.
        assertThat(edge(last.get("data"), "S-ROLE-4003", "S-RESOURCE_SET-6003")).isTrue();
        assertThat(edge(last.get("data"), "S-RESOURCE_SET-6003", "S-RESOURCE_CODE-7006")).isTrue();
    }

    @Test
    @Order(2)
    void excludeKeepsRoleSubtreeOutOfPlanAndIncludeBringsItBack() throws Exception {
        long taskId = createTask();
        stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        // adjust always targets source role 4003; the EXCLUDE state cascades to its set 6003 and
        // to both resources 7006 and 7007.
        adjust(taskId, "EXCLUDE");
        assertThat(states(taskId)).containsOnly("EXCLUDE");
        adjust(taskId, "INCLUDE");
        // INCLUDE brings back the merged entity, not just the state, so the role is planned again
        // with code SALES.
        assertThat(states(taskId)).containsOnly("CREATED");
        assertThat(nodes(scheme(taskId)).get("S-ROLE-4003").at("/merged/entity/code").asText()).isEqualTo("SALES");
        // Left excluded on purpose, so that complete plans AUDITOR as the only new role.
        adjust(taskId, "EXCLUDE");

        List<JsonNode> completed = stream("/api/cloudshell/tasks/" + taskId + STEP + "complete");
        assertThat(completed.get(completed.size() - 1).get("type").asText()).isEqualTo("FINISHED");
        // Operation rows hold serialized bytes; deserializing them with the matching serialization
        // reads back the planned role codes.
        RoleTaskOperationDataSerialization roles = new RoleTaskOperationDataSerialization();
        assertThat(jdbc.queryForList("select data from cloudshell_task_operation where task_id = ? and target = 'ROLE'", byte[].class, taskId))
                .extracting(data -> roles.deserialize(ByteBuffer.wrap(data)).getCode()).containsExactly("AUDITOR");
        // SALES' set stays out; AUDITOR keeps Invoice Query, which the existing ADMIN and FINANCE hold too
        RoleResourcesetTaskOperationDataSerialization links = new RoleResourcesetTaskOperationDataSerialization();
        assertThat(jdbc.queryForList("select data from cloudshell_task_operation where task_id = ? and target = 'ROLE_RESOURCE_SET'",
                byte[].class, taskId)).extracting(data -> {
                    // Each link is rendered as roleId-setId, so the check names links such as
                    // 4004-6002 directly.
                    RoleResourcesetRel link = links.deserialize(ByteBuffer.wrap(data));
                    return link.getRoleId() + "-" + link.getResousesetId();
                }).contains("4004-6002").doesNotContain("4003-6003");
    }

    @Test
    @Order(3)
    void resourceAndResourceSetWithSameIdStayTwoNodes() {
        // Set 5 and resource 5 share the number 5 but differ in kind; the test proves the kind
        // keeps their node ids apart.
        Tenant tenant = new Tenant();
        tenant.setTenantId(1L);
        Role role = new Role();
        role.setId(2L);
        role.setCode("R");
        Resourceset set = new Resourceset();
        set.setResourcesetId(5L);
        set.setResourcesetName("S");
        set.setRelatedRoleId(2L);
        Resource resource = new Resource();
        resource.setResourceId(5L);
        resource.setResourceCode("C");
        resource.setResourcesetId(5L);
        // The role function answers only queries that carry a tenant id, and the resource function
        // only queries that carry resource set ids. Any other query gets an empty page, which
        // stops the builder from descending further.
        RoleGraphBuilder.FetchFunctions target = RoleGraphBuilder.FetchFunctions.builder()
                .roleFunction((q, p) -> page(q.getTenantId() == null ? null : role))
                .resourcesetFunction((q, p) -> page(set))
                .resourceFunction((q, p) -> page(q.getResourcesetIds() == null ? null : resource)).build();

        List<String> ids = new ArrayList<>();
        RoleGraphBuilder.builder().tenant(tenant).targetFetchFunctions(target).type(DataType.TARGET).toLevelGraph()
                .scan((parents, participant, inner) -> {
                    ids.add(participant.getId() + (parents.isEmpty() ? "" : "<" + parents.iterator().next().getId()));
                    return LevelGraphScanConsumer.Action.CONTINUE;
                });
        // The expected ids run top-down, starting at T-ROLE-1, which carries tenant id 1 and is
        // the parent of role 2. T-RESOURCE_SET-5 and T-RESOURCE_CODE-5 appear as two separate
        // nodes.
        assertThat(ids).containsExactly("T-ROLE-1", "T-ROLE-2<T-ROLE-1", "T-RESOURCE_SET-5<T-ROLE-2",
                "T-RESOURCE_CODE-5<T-RESOURCE_SET-5");
    }

    @Test
    @Order(3)
    void resourceSetsAndResourcesBeyondOnePageAreAllRead() {
        Tenant tenant = new Tenant();
        tenant.setTenantId(1L);
        Role role = new Role();
        role.setId(2L);
        role.setCode("R");
        List<Resourceset> sets = new ArrayList<>();
        List<Resource> resources = new ArrayList<>();
        // Builds sets 11 and 12 under role 2 and resources 21 and 22, both in set 11, so every
        // list spans more than one item.
        for (long i = 1; i <= 2; i++) {
            Resourceset set = new Resourceset();
            set.setResourcesetId(10 + i);
            set.setRelatedRoleId(2L);
            sets.add(set);
            Resource resource = new Resource();
            resource.setResourceId(20 + i);
            resource.setResourceCode("C" + i);
            resource.setResourcesetId(11L);
            resources.add(resource);
        }
        RoleGraphBuilder.FetchFunctions target = RoleGraphBuilder.FetchFunctions.builder()
                .roleFunction((q, p) -> page(q.getTenantId() == null ? null : role))
                .resourcesetFunction((q, p) -> page(sets, p))
                .resourceFunction((q, p) -> q.getResourcesetIds() == null ? Page.empty() : page(resources.stream()
                        .filter(r -> q.getResourcesetIds().contains(r.getResourcesetId())).collect(Collectors.toList()), p)).build();

        List<String> ids = new ArrayList<>();
        // pageSize(1) passes a page size of one to the builder; a builder that stopped after the
        // first page would miss set 12 or resource 22.
        RoleGraphBuilder.builder().tenant(tenant).targetFetchFunctions(target).type(DataType.TARGET).pageSize(1).toLevelGraph()
                .scan((parents, participant, inner) -> {
                    ids.add(participant.getId());
                    return LevelGraphScanConsumer.Action.CONTINUE;
                });
        assertThat(ids).contains("T-RESOURCE_SET-11", "T-RESOURCE_SET-12", "T-RESOURCE_CODE-21", "T-RESOURCE_CODE-22");
    }

    @Test
    @Order(4)
    void runWritesNewRolesResourcesAndBothRelationsOnce() throws Exception {
        long taskId = createTask();
        stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");
        stream("/api/cloudshell/tasks/" + taskId + STEP + "complete");
        post("/api/cloudshell/tasks/" + taskId + "/run", null);
        // The run is asynchronous; this waits until the task's pc equals the highest operation id
        // of the task, which is the last operation written by complete.
        waitUntil(() -> jdbc.queryForObject("select count(*) from cloudshell_task t where id = ? and pc = "
                + "(select max(id) from cloudshell_task_operation o where o.task_id = t.id)", Integer.class, taskId) == 1);

        // The local ADMIN and FINANCE roles keep their rows, and SALES and AUDITOR follow them in
        // id order.
        assertThat(jdbc.queryForList("select code from role order by id", String.class))
                .containsExactly("ADMIN", "FINANCE", "SALES", "AUDITOR");
        assertThat(jdbc.queryForList("select resourceset_id from resourceset order by 1", Long.class))
                .containsExactly(6001L, 6002L, 6003L, 6004L);
        assertThat(jdbc.queryForList("select resource_code from resource where resource_code like 'xforce:%'", String.class))
                .hasSize(9).doesNotHaveDuplicates().contains("xforce:sales:orderCreate");
        // containsValues checks that resource 7007 has parent 7006 and status 1 among its values,
        // without tying either value to a column.
        assertThat(jdbc.queryForMap("select resource_id, parent_id, status from resource where resource_id = 7007"))
                .containsValues(7006L, 1);
        // containsExactlyInAnyOrder also rejects duplicates, so each role-to-set relation must be
        // written exactly once.
        assertThat(jdbc.queryForList("select concat(role_id, '-', resourceset_id) from role_resourceset_rel", String.class))
                .containsExactlyInAnyOrder("4001-6002", "4002-6002", "4003-6003", "4004-6002");
        assertThat(jdbc.queryForList("select concat(resourceset_id, '-', resource_id) from resourceset_resource_rel order by 1", String.class))
                .containsExactly("6001-7001", "6002-7004", "6003-7006");
        assertThat(jdbc.queryForMap("select status, is_service_package from resourceset where resourceset_id = 6002"))
                .containsValues(1, true);
    }

    /**
     * Every adjust here targets ROLE 4003. On failure, the server's answer is used as the
     * assertion description.
     */
    private void adjust(long taskId, String operation) throws Exception {
        JsonNode answer = post("/api/cloudshell/tasks/" + taskId + STEP + "adjust",
                "{\"participantType\":\"ROLE\",\"id\":4003,\"operation\":\"" + operation + "\"}");
        assertThat(answer.get("success").asBoolean()).as(answer.toString()).isTrue();
    }

    /**
     * Reads the ROLE_SCHEME graph stored by precheck, in the same nodes-and-edges shape that
     * nodes() and edge() read from the stream.
     */
    private JsonNode scheme(long taskId) throws Exception {
        return MAPPER.readTree(jdbc.queryForObject("select schemes from cloudshell_task_design_schemes where task_id = ? "
                + "and target = 'ROLE_SCHEME'", byte[].class, taskId));
    }

    /** The merge states of SALES and its subtree in the stored scheme. */
    private List<String> states(long taskId) throws Exception {
        // The four ids are fixed: role 4003, set 6003 and resources 7006 and 7007. A missing node
        // makes nodes.get return null, and the next call then throws.
        Map<String, JsonNode> nodes = nodes(scheme(taskId));
        return List.of("S-ROLE-4003", "S-RESOURCE_SET-6003", "S-RESOURCE_CODE-7006", "S-RESOURCE_CODE-7007").stream()
                .map(id -> nodes.get(id).get("mergeState").asText()).collect(Collectors.toList());
    }

    /**
     * Indexes nodes by their id text; a later node with the same id replaces an earlier one.
     */
    private static Map<String, JsonNode> nodes(JsonNode graph) {
        Map<String, JsonNode> nodes = new HashMap<>();
        graph.get("nodes").forEach(node -> nodes.put(node.get("id").asText(), node));
        return nodes;
    }

    /**
     * Linear scan over the edges that matches direction as well, so edge(g, a, b) and edge(g, b,
     * a) differ.
     */
    private static boolean edge(JsonNode graph, String source, String target) {
        for (JsonNode edge : graph.get("edges")) {
            if (edge.get("source").asText().equals(source) && edge.get("target").asText().equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null item becomes an empty page, which lets a fetch function report no match; any other
     * item becomes a one-element page.
     */
    private static <T> Page<T> page(T item) {
        return item == null ? Page.empty() : new PageImpl<>(List.of(item));
    }
}
