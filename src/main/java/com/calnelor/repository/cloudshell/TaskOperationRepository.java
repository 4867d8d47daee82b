package com.calnelor.repository.cloudshell;

import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.utils.iterator.AbstractDataIterator;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Store of cloudshell_task_operation. Operation ids rise in execution order; a task's pc is the id of
 * its last applied operation.
 */
@Repository
public class TaskOperationRepository {

    private static final String INSERT = "INSERT INTO cloudshell_task_operation (id, task_id, target, operation, data) "
            + "VALUES (:id, :taskId, :target, :operation, :data)";

    private static final int PAGE_SIZE = 500;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public TaskOperationRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Inserts one operation, giving it a new id when it has none.
     *
     * @return true if the row was inserted
     */
    public boolean build(CloudshellTaskOperation operation) {
        return jdbcTemplate.update(INSERT, toParams(operation)) == 1;
    }

    /**
     * Inserts the operations in iteration order; those without an id get new ids, rising in that order.
     *
     * @return the number of rows inserted
     */
    public int build(Collection<CloudshellTaskOperation> operations) {
        if (operations.isEmpty()) {
            return 0;
        }
        SqlParameterSource[] batch = operations.stream().map(this::toParams).toArray(SqlParameterSource[]::new);
        int inserted = 0;
        for (int count : jdbcTemplate.batchUpdate(INSERT, batch)) {
            inserted += count == Statement.SUCCESS_NO_INFO ? 1 : count;
        }
        return inserted;
    }

    /**
     * The task's operations with an id above pc, in id order, loaded page by page.
     */
    public Iterator<CloudshellTaskOperation> iterator(long taskId, long pc) {
        return new OperationIterator(taskId, pc);
    }

    private SqlParameterSource toParams(CloudshellTaskOperation operation) {
        if (operation.getId() == null) {
            operation.setId(SnowflakeGenerator.id(CloudshellTaskOperation.class));
        }
        return new MapSqlParameterSource()
                .addValue("id", operation.getId())
                .addValue("taskId", operation.getTaskId())
                .addValue("target", operation.getTarget().name())
                .addValue("operation", operation.getOperation().name())
                .addValue("data", operation.getData());
    }

    private static CloudshellTaskOperation mapRow(ResultSet rs, int rowNum) throws SQLException {
        CloudshellTaskOperation operation = new CloudshellTaskOperation();
        operation.setId(rs.getLong("id"));
        operation.setTaskId(rs.getLong("task_id"));
        operation.setTarget(TaskOperationTarget.valueOf(rs.getString("target")));
        operation.setOperation(TaskOperationType.valueOf(rs.getString("operation")));
        operation.setData(rs.getBytes("data"));
        return operation;
    }

    /**
     * Keyset pages: each load reads the next operations after the last id delivered.
     */
    private class OperationIterator extends AbstractDataIterator<CloudshellTaskOperation> {

        private final long taskId;
        private long lastId;

        OperationIterator(long taskId, long pc) {
            super(PAGE_SIZE);
            this.taskId = taskId;
            this.lastId = pc;
        }

        @Override
        protected void load(List<CloudshellTaskOperation> buff, int limit) throws Exception {
            List<CloudshellTaskOperation> page = jdbcTemplate.query("SELECT id, task_id, target, operation, data "
                            + "FROM cloudshell_task_operation WHERE task_id = :taskId AND id > :lastId ORDER BY id LIMIT :limit",
                    new MapSqlParameterSource("taskId", taskId).addValue("lastId", lastId).addValue("limit", limit),
                    TaskOperationRepository::mapRow);
            if (!page.isEmpty()) {
                lastId = page.get(page.size() - 1).getId();
                buff.addAll(page);
            }
        }
    }
}
