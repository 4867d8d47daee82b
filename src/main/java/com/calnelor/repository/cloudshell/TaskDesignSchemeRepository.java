/*
 * Reads and writes design schemes in cloudshell_task_design_schemes through named-parameter JDBC.
 * query looks up the scheme for one task and type and maps it with mapRow. save tries an UPDATE by
 * id first and falls back to an INSERT with the same parameters when no row matched. The target
 * column holds the DesignSchemeType constant name: it is written with name() and read back with
 * valueOf.
 */
package com.calnelor.repository.cloudshell;

import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.jooq.tables.pojos.CloudshellTaskDesignSchemes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Store of cloudshell_task_design_schemes: at most one scheme per task and type.
 */
@Repository
public class TaskDesignSchemeRepository {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public TaskDesignSchemeRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the first matching row, or empty if none match. With more than one row for the pair,
     * which row comes first is up to the database, since the query has no ORDER BY.
     */
    public Optional<CloudshellTaskDesignSchemes> query(DesignSchemeType type, long taskId) {
        return jdbcTemplate.query("SELECT id, task_id, target, schemes, finish_time FROM cloudshell_task_design_schemes "
                        + "WHERE task_id = :taskId AND target = :target",
                new MapSqlParameterSource("taskId", taskId).addValue("target", type.name()),
                TaskDesignSchemeRepository::mapRow).stream().findFirst();
    }

    /**
     * Writes every column of the scheme: updates the row with its id, or inserts it.
     *
     * @return true if a row was written
     */
    public boolean save(CloudshellTaskDesignSchemes scheme) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("id", scheme.getId())
                .addValue("taskId", scheme.getTaskId())
                .addValue("target", scheme.getTarget().name())
                .addValue("schemes", scheme.getSchemes())
                .addValue("finishTime", scheme.getFinishTime());
        // An id not yet in the table matches no row, so updated is 0 and the insert below runs
        // with that same id.
        int updated = jdbcTemplate.update("UPDATE cloudshell_task_design_schemes SET task_id = :taskId, target = :target, "
                + "schemes = :schemes, finish_time = :finishTime WHERE id = :id", params);
        if (updated > 0) {
            return true;
        }
        // Returns false only when the insert reports a row count other than one; a duplicate key
        // or other SQL failure surfaces as a Spring DataAccessException instead.
        return jdbcTemplate.update("INSERT INTO cloudshell_task_design_schemes (id, task_id, target, schemes, finish_time) "
                + "VALUES (:id, :taskId, :target, :schemes, :finishTime)", params) == 1;
    }

    private static CloudshellTaskDesignSchemes mapRow(ResultSet rs, int rowNum) throws SQLException {
        CloudshellTaskDesignSchemes scheme = new CloudshellTaskDesignSchemes();
        scheme.setId(rs.getLong("id"));
        scheme.setTaskId(rs.getLong("task_id"));
        // valueOf throws IllegalArgumentException for a stored value that matches no constant name
        // exactly, such as the path form "org"; fromValueName is not used here.
        scheme.setTarget(DesignSchemeType.valueOf(rs.getString("target")));
        scheme.setSchemes(rs.getBytes("schemes"));
        // getLong turns a SQL NULL finish_time into 0, which reads the same as the open state.
        scheme.setFinishTime(rs.getLong("finish_time"));
        return scheme;
    }
}
