/*
 * Stores cloudshell_task rows and coordinates runners through them using named-parameter SQL.
 * build inserts a task, and query and page read tasks back through mapRow. The update methods use
 * conditional WHERE clauses and report true only when exactly one row changed. A runner finds work
 * with scan, which picks the lowest-id task that is unclaimed or has a stale heartbeat and still
 * has an operation after its pc. The runner claims that task with takeOver and keeps it with
 * heartbeat, while updatePc only moves forward. Heartbeats are compared against
 * System.currentTimeMillis at each call.
 */
package com.calnelor.repository.cloudshell;

import com.calnelor.enums.cloudshell.TaskStatus;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.repository.cloudshell.query.CloudShellTaskQuery;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Store of cloudshell_task. Times of heartbeats are epoch milliseconds of this JVM's clock.
 */
@Repository
public class TaskRepository {

    /**
     * The INSERT in build and every SELECT here use this list, and mapRow reads the same names.
     */
    private static final String COLUMNS = "id, description, source_tenant_code, source_tenant_name, target_tenant_code, "
            + "target_tenant_name, status, pc, runner, heartbeat, create_task_user_id, create_time";

    /**
     * Sortable properties of the task list and their columns.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "id", "id",
            "taskId", "id",
            "createTime", "create_time",
            "status", "status",
            "targetTenantCode", "target_tenant_code",
            "targetTenantName", "target_tenant_name");

    /**
     * Statuses are stored by name. NamedParameterJdbcTemplate expands this list into one
     * placeholder per element inside IN (...).
     */
    private static final List<String> RUNNABLE_STATUSES = Arrays.asList(TaskStatus.CREATED.name(), TaskStatus.EXECUTING.name());

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public TaskRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Inserts the task, giving it a new id (when it has none) and the create time.
     *
     * @return true if the row was inserted
     */
    public boolean build(CloudshellTask task) {
        // A new id is generated only when the caller gave none, so a caller-chosen id is kept.
        if (task.getId() == null) {
            task.setId(SnowflakeGenerator.id(CloudshellTask.class));
        }
        // Always overwrites create_time with the current UTC time, even if the caller set one.
        task.setCreateTime(LocalDateTime.now(ZoneOffset.UTC));
        // A missing heartbeat starts at 0. scan treats a heartbeat below now minus the timeout as
        // stale, so a new task's 0 counts as stale for any timeout smaller than the current epoch
        // time.
        if (task.getHeartbeat() == null) {
            task.setHeartbeat(0L);
        }
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("id", task.getId())
                .addValue("description", task.getDescription())
                .addValue("sourceTenantCode", task.getSourceTenantCode())
                .addValue("sourceTenantName", task.getSourceTenantName())
                .addValue("targetTenantCode", task.getTargetTenantCode())
                .addValue("targetTenantName", task.getTargetTenantName())
                .addValue("status", task.getStatus().name())
                .addValue("pc", task.getPc())
                .addValue("runner", task.getRunner())
                .addValue("heartbeat", task.getHeartbeat())
                .addValue("createTaskUserId", task.getCreateTaskUserId())
                .addValue("createTime", task.getCreateTime());
        // getStatus().name() above throws NullPointerException for a task without a status. A
        // single inserted row yields true.
        return jdbcTemplate.update("INSERT INTO cloudshell_task (" + COLUMNS + ") VALUES (:id, :description, "
                + ":sourceTenantCode, :sourceTenantName, :targetTenantCode, :targetTenantName, :status, :pc, :runner, "
                + ":heartbeat, :createTaskUserId, :createTime)", params) == 1;
    }

    /**
     * Returns an empty Optional when no row has this id.
     */
    public Optional<CloudshellTask> query(long taskId) {
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM cloudshell_task WHERE id = :id",
                new MapSqlParameterSource("id", taskId), TaskRepository::mapRow).stream().findFirst();
    }

    /**
     * One page of tasks matching the query (null = all), newest first unless the pageable sorts.
     */
    public Page<CloudshellTask> page(CloudShellTaskQuery query, Pageable pageable) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // "1 = 1" lets every filter append " AND ..." whether or not it comes first. The same text
        // and parameters feed both the count and the page query.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        if (query != null) {
            if (query.getTaskId() != null) {
                where.append(" AND id = :taskId");
                params.addValue("taskId", query.getTaskId());
            }
            if (query.getTargetTenantCode() != null) {
                where.append(" AND target_tenant_code = :targetTenantCode");
                params.addValue("targetTenantCode", query.getTargetTenantCode());
            }
            if (query.getTargetTenantName() != null) {
                where.append(" AND target_tenant_name LIKE :targetTenantName");
                // Wrapping the name in % matches names that contain it. A % or _ inside the given
                // text also acts as an SQL wildcard.
                params.addValue("targetTenantName", "%" + query.getTargetTenantName() + "%");
            }
            if (query.getStatus() != null) {
                where.append(" AND status = :status");
                params.addValue("status", query.getStatus().name());
            }
        }

        // Counts every matching row regardless of page, so PageImpl can report the full total.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM cloudshell_task" + where, params, Long.class);

        StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(" FROM cloudshell_task").append(where)
                .append(" ORDER BY ").append(orderBy(pageable.getSort()));
        // An unpaged Pageable adds no LIMIT, so every matching row is returned.
        if (pageable.isPaged()) {
            sql.append(" LIMIT :limit OFFSET :offset");
            params.addValue("limit", pageable.getPageSize());
            // The offset comes from the pageable, for example page 2 with size 20 gives OFFSET 40.
            params.addValue("offset", pageable.getOffset());
        }
        List<CloudshellTask> content = jdbcTemplate.query(sql.toString(), params, TaskRepository::mapRow);
        return new PageImpl<>(content, pageable, total == null ? 0 : total);
    }

    /**
     * Sets the status whatever it was before, and returns false only when no task has this id.
     */
    public boolean updateStatus(long taskId, TaskStatus status) {
        return jdbcTemplate.update("UPDATE cloudshell_task SET status = :status WHERE id = :id",
                new MapSqlParameterSource("id", taskId).addValue("status", status.name())) == 1;
    }

    /**
     * Moves the pc forward only.
     */
    public boolean updatePc(long taskId, long pc) {
        // "pc < :pc" lets the value only rise. For example, with a stored pc of 100, updatePc(id,
        // 90) or updatePc(id, 100) changes nothing and returns false.
        return jdbcTemplate.update("UPDATE cloudshell_task SET pc = :pc WHERE id = :id AND pc < :pc",
                new MapSqlParameterSource("id", taskId).addValue("pc", pc)) == 1;
    }

    /**
     * Claims a CREATED or EXECUTING task for the runner and stamps its heartbeat.
     */
    public boolean takeOver(long taskId, String runnerId) {
        // Checks neither the current runner nor the heartbeat, so this call replaces any earlier
        // claim on a CREATED or EXECUTING task. It returns false for a missing task or one in
        // another status.
        return jdbcTemplate.update("UPDATE cloudshell_task SET runner = :runner, heartbeat = :now "
                        + "WHERE id = :id AND status IN (:statuses)",
                new MapSqlParameterSource("id", taskId)
                        .addValue("runner", runnerId)
                        .addValue("now", System.currentTimeMillis())
                        .addValue("statuses", RUNNABLE_STATUSES)) == 1;
    }

    /**
     * Stamps the heartbeat of a task held by the runner.
     */
    public boolean heartbeat(long taskId, String runnerId) {
        // Updates only while the runner column still equals runnerId. False means the task is
        // missing or now held by another runner.
        return jdbcTemplate.update("UPDATE cloudshell_task SET heartbeat = :now WHERE id = :id AND runner = :runner",
                new MapSqlParameterSource("id", taskId)
                        .addValue("runner", runnerId)
                        .addValue("now", System.currentTimeMillis())) == 1;
    }

    /**
     * The oldest task a runner should take: CREATED and never claimed, or CREATED/EXECUTING with a
     * heartbeat older than the timeout; and with an operation after its pc still to apply.
     */
    public Optional<CloudshellTask> scan(long heartbeatTimeoutMs, String noRunnerId) {
        // staleBefore is now minus the timeout. For example, at now = 1,000,000 with a 30,000 ms
        // timeout, a heartbeat of 960,000 is stale and one of 975,000 is not.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("created", TaskStatus.CREATED.name())
                .addValue("noRunner", noRunnerId)
                .addValue("statuses", RUNNABLE_STATUSES)
                .addValue("staleBefore", System.currentTimeMillis() - heartbeatTimeoutMs);
        // The EXISTS clause skips tasks with no operation id above pc, that is, tasks with nothing
        // left to apply. LIMIT 1 after ORDER BY t.id returns at most the lowest matching id.
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM cloudshell_task t"
                        + " WHERE ((t.status = :created AND t.runner = :noRunner)"
                        + " OR (t.status IN (:statuses) AND t.heartbeat < :staleBefore))"
                        + " AND EXISTS (SELECT 1 FROM cloudshell_task_operation o WHERE o.task_id = t.id AND o.id > t.pc)"
                        + " ORDER BY t.id LIMIT 1",
                params, TaskRepository::mapRow).stream().findFirst();
    }

    /**
     * Only properties found in SORT_COLUMNS reach the SQL, and only as the mapped column names;
     * unknown properties are dropped. For example, sorts on createTime ascending and foo give
     * "create_time ASC".
     */
    private static String orderBy(Sort sort) {
        List<String> orders = new ArrayList<>();
        for (Sort.Order order : sort) {
            String column = SORT_COLUMNS.get(order.getProperty());
            if (column != null) {
                orders.add(column + (order.isAscending() ? " ASC" : " DESC"));
            }
        }
        if (orders.isEmpty()) {
            // Used when the sort is empty or names no known property. id DESC breaks ties between
            // equal create times, so page order is fixed.
            return "create_time DESC, id DESC";
        }
        return String.join(", ", orders);
    }

    /**
     * getLong turns an SQL NULL in pc, heartbeat or create_task_user_id into 0. valueOf throws on
     * a status name that is not a TaskStatus constant.
     */
    private static CloudshellTask mapRow(ResultSet rs, int rowNum) throws SQLException {
        CloudshellTask task = new CloudshellTask();
        task.setId(rs.getLong("id"));
        task.setDescription(rs.getString("description"));
        task.setSourceTenantCode(rs.getString("source_tenant_code"));
        task.setSourceTenantName(rs.getString("source_tenant_name"));
        task.setTargetTenantCode(rs.getString("target_tenant_code"));
        task.setTargetTenantName(rs.getString("target_tenant_name"));
        task.setStatus(TaskStatus.valueOf(rs.getString("status")));
        task.setPc(rs.getLong("pc"));
        task.setRunner(rs.getString("runner"));
        task.setHeartbeat(rs.getLong("heartbeat"));
        task.setCreateTaskUserId(rs.getLong("create_task_user_id"));
        task.setCreateTime(rs.getObject("create_time", LocalDateTime.class));
        return task;
    }
}
