/*
 * Exercises the user-account step of a sync task over HTTP, plus a private iterator inside
 * UserAccountTaskDesigner that is reached by reflection. Precheck streams a scheme with account
 * counts and stores one extra row per syncable remote account. Adjust excludes accounts or
 * switches off optional parts, complete writes ordered task operations, and run applies them to
 * the local account, user, relation and tag tables. The helpers return precheck data, the last
 * complete event, extra-row columns and ids, and operation targets in id order. Only the run test
 * carries @Order, with the highest value, so it runs after the others, which compare against the
 * unchanged local accounts.
 */
package com.calnelor.cloudshell.designer.useraccount;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.CloudshellTestSupport;
import com.calnelor.cloudshell.operation.serialization.AccountTaskOperationDataSerialization;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The user-account step over HTTP: precheck, adjust, complete and the run's effect on the local tables.
 * Remote T1001 has alice, bob, carol, dave and erin; locally dave's email is taken, roles ADMIN and
 * FINANCE and orgs ACME, HQ-FIN and HQ-IT exist.
 */
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAccountStepTest extends CloudshellTestSupport {

    /**
     * Appended after the task id to reach a job of the user-account step.
     */
    private static final String STEP = "/steps/user-account/";

    /**
     * The designer bean whose inner iterator the reflection test drives directly.
     */
    @Autowired
    private UserAccountTaskDesigner designer;

    @Test
    void precheckCountsUsersAndKeepsThoseWithoutLocalAccount() throws Exception {
        long taskId = createTask();
        JsonNode scheme = precheck(taskId);

        // Of the five remote users, dave conflicts on his email, which leaves four to sync and one
        // conflict.
        assertThat(scheme.get("syncAccountNum").asInt()).isEqualTo(4);
        assertThat(scheme.get("conflictAccountNum").asInt()).isEqualTo(1);
        assertThat(scheme.get("extendStatus").asText()).isEqualTo("PARTIAL_CONSISTENCY");
        // Extra rows are ordered by remote account name, and dave, who conflicts, has none.
        assertThat(extras(taskId, "remote_account_name")).containsExactly("alice", "bob", "carol", "erin");
        // alice's "order" extension is not known locally, "invoice" is
        String aliceExtend = extras(taskId, "remote_extend").get(0);
        assertThat(aliceExtend).contains("\"invoice\"").doesNotContain("\"order\"");
    }

    @Test
    void localUsernameOrPhoneAlsoMakesAConflict() throws Exception {
        // Adds a local account with carol's username and one with a phone number. The expected
        // counts show the phone number conflicts with bob, so three accounts conflict and only
        // alice and erin remain.
        jdbc.update("insert into account (account_id, tenant_id, username, email, tel_phone, status) values "
                + "(9101, 1001, 'carol', 'other@x.example', null, 1), (9102, 1001, 'b2', null, '13800008002', 1)");
        try {
            long taskId = createTask();
            JsonNode scheme = precheck(taskId);
            assertThat(scheme.get("syncAccountNum").asInt()).isEqualTo(2);
            assertThat(scheme.get("conflictAccountNum").asInt()).isEqualTo(3);
            assertThat(extras(taskId, "remote_account_name")).containsExactly("alice", "erin");
        } finally {
            // Removes both accounts even when an assertion fails, so that later prechecks again
            // find a single conflict.
            jdbc.update("delete from account where account_id in (9101, 9102)");
        }
    }

    @Test
    void adjustTurnsSwitchesOffAndExcludesAnAccountOnce() throws Exception {
        long taskId = createTask();
        precheck(taskId);
        // The same EXCLUDE is posted twice; excludeAccountNum ends at 1, so a repeated exclude is
        // counted only once.
        String carol = "{\"operation\":\"EXCLUDE\",\"extraUserAccountId\":" + extraId(taskId, "carol") + "}";
        assertThat(post(path(taskId, "adjust"), carol).at("/success").asBoolean()).isTrue();
        post(path(taskId, "adjust"), carol);
        // Without extraUserAccountId, EXCLUDE with needOrg and needRole switches those parts off
        // rather than excluding an account; needInvoiceType stays on.
        post(path(taskId, "adjust"), "{\"operation\":\"EXCLUDE\",\"needOrg\":true,\"needRole\":true}");

        JsonNode scheme = MAPPER.readTree(jdbc.queryForObject(
                "select schemes from cloudshell_task_design_schemes where task_id = ?", byte[].class, taskId));
        assertThat(scheme.get("excludeAccountNum").asInt()).isEqualTo(1);
        assertThat(scheme.get("needOrg").asBoolean()).isFalse();
        assertThat(scheme.get("needRole").asBoolean()).isFalse();
        assertThat(scheme.get("needInvoiceType").asBoolean()).isTrue();

        complete(taskId);
        // Switched-off parts produce no relation operations, but tags are still written.
        assertThat(targets(taskId)).doesNotContain("USER_ORG_REL", "USER_ROLE_REL").contains("USER_TAG");
        AccountTaskOperationDataSerialization accounts = new AccountTaskOperationDataSerialization();
        // Only alice, bob and erin get account operations: carol is excluded and dave was never
        // syncable.
        assertThat(jdbc.queryForList("select data from cloudshell_task_operation where task_id = ? and target = 'ACCOUNT'",
                byte[].class, taskId)).extracting(d -> accounts.deserialize(ByteBuffer.wrap(d)).getUsername())
                .containsExactlyInAnyOrder("alice", "bob", "erin");
    }

    @Test
    void completeWritesOperationsInComparatorOrder() throws Exception {
        long taskId = createTask();
        precheck(taskId);
        long carol = extraId(taskId, "carol");
        post(path(taskId, "adjust"), "{\"operation\":\"EXCLUDE\",\"extraUserAccountId\":" + carol + "}");
        // Excluding and then including carol leaves all four syncable accounts planned.
        post(path(taskId, "adjust"), "{\"operation\":\"INCLUDE\",\"extraUserAccountId\":" + carol + "}");

        assertThat(complete(taskId).get("type").asText()).isEqualTo("FINISHED");
        // complete writes operations grouped by target in this order, and targets() returns them
        // by id, so containsExactlyElementsOf checks the write order.
        List<String> expected = new ArrayList<>();
        addTimes(expected, "ACCOUNT", 4);
        addTimes(expected, "USER", 4);
        addTimes(expected, "USER_ROLE_REL", 2);   // alice ADMIN, bob FINANCE
        addTimes(expected, "USER_ORG_REL", 3);    // alice ACME + HQ-IT, bob HQ-FIN
        addTimes(expected, "USER_TAG", 8);        // invoiceType and extension per user
        assertThat(targets(taskId)).containsExactlyElementsOf(expected);
    }

    @Test
    void unknownSourceTenantFailsWithItsMessage() throws Exception {
        // Creates the task directly with a source tenant code that does not exist, so precheck
        // fails with a single message event.
        long taskId = post("/api/cloudshell/tasks/create", "{\"sourceTenantCode\":\"NOPE\",\"sourceTenantName\":\"X\","
                + "\"targetTenantCode\":\"T1001\",\"targetTenantName\":\"Acme\"}").at("/result/taskId").asLong();
        List<JsonNode> events = stream("/api/cloudshell/tasks/" + taskId + STEP + "precheck");

        assertThat(events).hasSize(1);
        assertThat(events.get(0).get("message").asText()).isEqualTo("The source tenant (NOPE) does not exist.");
    }

    @Test
    void remoteUserPageAfterTheLastUserIsEmptyAndEndsLoadingButARefusedPageFails() throws Exception {
        String outer = UserAccountTaskDesigner.class.getName();
        // Nested types are loaded by their binary name, Outer$Inner. The iterator's constructor
        // takes the designer first, which shows that it is an inner class.
        Class<?> tenantType = Class.forName(outer + "$TenantInfo");
        Constructor<?> tenant = tenantType.getDeclaredConstructor(long.class, String.class, String.class);
        Class<?> iteratorType = Class.forName(outer + "$RemoteUserAccountIterator");
        Constructor<?> iterator = iteratorType.getDeclaredConstructor(UserAccountTaskDesigner.class, int.class, tenantType);
        Method load = iteratorType.getDeclaredMethod("load", List.class, int.class);
        tenant.setAccessible(true);
        iterator.setAccessible(true);
        load.setAccessible(true);
        Object users = iterator.newInstance(designer, 2, tenant.newInstance(1001L, "T1001", "Acme"));

        List<Object> page = new ArrayList<>();
        // Each load asks for 2 users: five remote users come as pages of 2, 2 and 1. After that a
        // page is empty, and it stays empty on repeated loads instead of failing.
        for (int expected : new int[]{2, 2, 1, 0, 0}) {
            page.clear();
            load.invoke(users, page, 2);
            assertThat(page).hasSize(expected);
        }

        // a page the remote refuses (its tenant is gone) fails the load instead of ending it
        ReflectionTestUtils.setField(users, "tenant", tenant.newInstance(1001L, "GONE", "Acme"));
        // Method.invoke wraps whatever load throws in an InvocationTargetException, so the check
        // looks at the root cause.
        assertThatThrownBy(() -> load.invoke(users, new ArrayList<>(), 2)).hasRootCauseInstanceOf(IllegalStateException.class);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void runAppliesAccountsUsersRolesOrgsAndTags() throws Exception {
        long taskId = createTask();
        precheck(taskId);
        complete(taskId);
        // pc reaches the highest operation id of the task once the run has applied every
        // operation; waitUntil polls for that.
        long lastOp = jdbc.queryForObject("select max(id) from cloudshell_task_operation where task_id = ?", Long.class, taskId);
        post("/api/cloudshell/tasks/" + taskId + "/run", null);
        waitUntil(() -> jdbc.queryForObject("select pc from cloudshell_task where id = ?", Long.class, taskId) == lastOp);

        // The result joins accounts with their users, so it lists only accounts under tenant 1001
        // that have a user; dave.local is an account that already exists locally.
        assertThat(jdbc.queryForList("select a.username from account a join sys_user u on u.account_id = a.account_id "
                + "where a.tenant_id = 1001 and u.tenant_id = 1001 order by a.username", String.class))
                .containsExactly("alice", "bob", "carol", "dave.local", "erin");
        // Only the first two user codes get role relations, matching the two USER_ROLE_REL
        // operations planned in the comparator test.
        assertThat(jdbc.queryForList("select u.user_code || ':' || r.role_id from role_user_rel r join sys_user u on u.id = r.user_id "
                + "order by 1", String.class)).containsExactly("U8001:4001", "U8002:4002");
        assertThat(jdbc.queryForList("select u.user_code || ':' || o.org_struct_id || ':' || o.rel_type from org_user_rel o "
                + "join sys_user u on u.id = o.user_id order by 1", String.class))
                .containsExactly("U8001:3001:1", "U8001:3005:2", "U8002:3004:1");
        // Multiple invoice types are joined by commas in one tag value; U8004 has no invoiceType
        // tag.
        assertThat(jdbc.queryForList("select u.user_code || ':' || t.tag_name || ':' || t.tag_value from user_tag t "
                + "join sys_user u on u.id = t.user_id where t.tag_name = 'invoiceType' order by 1", String.class))
                .containsExactly("U8001:invoiceType:s,c", "U8002:invoiceType:s", "U8003:invoiceType:c", "U8005:invoiceType:s");
        // One extension tag is written per synced user, four in all.
        assertThat(jdbc.queryForObject("select count(*) from user_tag where tag_name = 'businessExtensionAttribute'", Integer.class))
                .isEqualTo(4);
    }

    /**
     * Fails unless precheck ends with FINISHED, then returns that event's data, the scheme.
     */
    private JsonNode precheck(long taskId) throws Exception {
        List<JsonNode> events = stream(path(taskId, "precheck"));
        JsonNode last = events.get(events.size() - 1);
        assertThat(last.get("type").asText()).isEqualTo("FINISHED");
        return last.get("data");
    }

    /**
     * Returns the last complete event without checking its type, so callers assert the outcome
     * themselves.
     */
    private JsonNode complete(long taskId) throws Exception {
        List<JsonNode> events = stream(path(taskId, "complete"));
        return events.get(events.size() - 1);
    }

    /**
     * column is spliced into the select as a column of the extra table; rows are ordered by remote
     * account name.
     */
    private List<String> extras(long taskId, String column) {
        return jdbc.queryForList("select e." + column + " from cloudshell_user_account_scheme_extra e join cloudshell_task_design_schemes s "
                + "on s.id = e.scheme_id where s.task_id = ? order by e.remote_account_name", String.class, taskId);
    }

    /**
     * queryForObject throws when no extra row, or more than one, matches the username for the
     * task.
     */
    private long extraId(long taskId, String username) {
        return jdbc.queryForObject("select e.id from cloudshell_user_account_scheme_extra e join cloudshell_task_design_schemes s "
                + "on s.id = e.scheme_id where s.task_id = ? and e.remote_account_name = ?", Long.class, taskId, username);
    }

    private List<String> targets(long taskId) {
        // Ordering by id gives the targets in the order complete wrote them.
        return jdbc.queryForList("select target from cloudshell_task_operation where task_id = ? order by id", String.class, taskId);
    }

    private static void addTimes(List<String> list, String value, int times) {
        for (int i = 0; i < times; i++) {
            list.add(value);
        }
    }

    private static String path(long taskId, String job) {
        return "/api/cloudshell/tasks/" + taskId + STEP + job;
    }
}
