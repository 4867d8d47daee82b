/*
 * Stores and reads rows of cloudshell_user_account_scheme_extra through a
 * NamedParameterJdbcTemplate. Batch inserts turn each pojo into named parameters with toParams,
 * and reads turn each row back into a pojo with mapRow. Status is stored as the
 * UserAccountTemporaryStatus name. Only INCLUSION rows are counted or iterated, and
 * exclude/include move one row between INCLUSION and EXCLUSION. The iterator fetches keyset pages
 * of a scheme's included rows, each query starting after the last id it delivered.
 */
package com.calnelor.repository.cloudshell;

import com.calnelor.enums.cloudshell.extra.UserAccountTemporaryStatus;
import com.calnelor.jooq.tables.pojos.CloudshellUserAccountSchemeExtra;
import com.calnelor.utils.iterator.AbstractDataIterator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Store of cloudshell_user_account_scheme_extra: the remote user accounts of a user account scheme.
 */
@Repository
public class TaskExtrUserAccountSchemeRepository {

    /**
     * INSERT lists its placeholders in this same order, so the two must stay aligned position by
     * position. The iterator's SELECT also uses this list, so a new column means editing COLUMNS,
     * INSERT, toParams and mapRow together.
     */
    private static final String COLUMNS = "id, scheme_id, status, remote_account_email, remote_account_name, "
            + "remote_account_phone, remote_account_passwd_length, remote_account_password, remote_account_salt, "
            + "remote_account_bind_auth_flag, remote_account_change_password_flag, remote_account_double_auth_flag, "
            + "remote_user_code, remote_user_name, remote_user_email_addr, remote_user_id_card, remote_user_number, "
            + "remote_user_phone, remote_user_sex, remote_contact_addr, remote_user_source_type, remote_user_work_tel, "
            + "remote_expired_date, remote_user_period_time, remote_org_codes, remote_role_codes, remote_invoice, remote_extend";

    /**
     * Each placeholder name must match a key added in toParams, or the statement has no value to
     * bind for it.
     */
    private static final String INSERT = "INSERT INTO cloudshell_user_account_scheme_extra (" + COLUMNS + ") VALUES ("
            + ":id, :schemeId, :status, :remoteAccountEmail, :remoteAccountName, "
            + ":remoteAccountPhone, :remoteAccountPasswdLength, :remoteAccountPassword, :remoteAccountSalt, "
            + ":remoteAccountBindAuthFlag, :remoteAccountChangePasswordFlag, :remoteAccountDoubleAuthFlag, "
            + ":remoteUserCode, :remoteUserName, :remoteUserEmailAddr, :remoteUserIdCard, :remoteUserNumber, "
            + ":remoteUserPhone, :remoteUserSex, :remoteContactAddr, :remoteUserSourceType, :remoteUserWorkTel, "
            + ":remoteExpiredDate, :remoteUserPeriodTime, :remoteOrgCodes, :remoteRoleCodes, :remoteInvoice, :remoteExtend)";

    /**
     * Handed to AbstractDataIterator's constructor by IncludeIterator.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Shared by every method here and by the inner iterator.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public TaskExtrUserAccountSchemeRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Inserts the extras (their ids are set by the caller).
     *
     * @return the number of rows inserted
     */
    public int build(Collection<CloudshellUserAccountSchemeExtra> extras) {
        // An empty collection returns 0 without sending a batch to the database.
        if (extras.isEmpty()) {
            return 0;
        }
        // Builds one parameter source per extra, in the collection's iteration order. toParams
        // calls getStatus().name(), so an extra with a null status throws NullPointerException
        // before any row is sent.
        SqlParameterSource[] batch = extras.stream().map(TaskExtrUserAccountSchemeRepository::toParams)
                .toArray(SqlParameterSource[]::new);
        int inserted = 0;
        // A driver may answer Statement.SUCCESS_NO_INFO (-2) for a row it applied without a count,
        // and that row is counted as one. For example, counts [1, -2, 1] give 3, while any other
        // value is added as it is.
        for (int count : jdbcTemplate.batchUpdate(INSERT, batch)) {
            inserted += count == Statement.SUCCESS_NO_INFO ? 1 : count;
        }
        return inserted;
    }

    /**
     * Number of the scheme's included extras.
     */
    public long count(long schemeId) {
        // Counts only INCLUSION rows of the scheme, so excluded extras are left out. COUNT(*)
        // always yields one row.
        Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM cloudshell_user_account_scheme_extra "
                        + "WHERE scheme_id = :schemeId AND status = :status",
                new MapSqlParameterSource("schemeId", schemeId).addValue("status", UserAccountTemporaryStatus.INCLUSION.name()),
                Long.class);
        // Guards the unboxing so that a null result reads as 0.
        return count == null ? 0 : count;
    }

    /**
     * The scheme's included extras in id order, loaded page by page.
     */
    public Iterator<CloudshellUserAccountSchemeExtra> iteratorInclude(long schemeId) {
        // Each call makes a new iterator that starts before every possible id. Each page is a
        // separate query, so a row whose status changes after its page was read is still
        // delivered. A row included later with an id above the current position is picked up.
        return new IncludeIterator(schemeId);
    }

    /**
     * Marks an included extra of the scheme as excluded.
     *
     * @return true if the extra changed
     */
    public boolean exclude(long schemeId, long extraId) {
        // Only a row currently in INCLUSION changes, so a second call for the same extra returns
        // false.
        return changeStatus(schemeId, extraId, UserAccountTemporaryStatus.INCLUSION, UserAccountTemporaryStatus.EXCLUSION);
    }

    /**
     * Marks an excluded extra of the scheme as included.
     *
     * @return true if the extra changed
     */
    public boolean include(long schemeId, long extraId) {
        return changeStatus(schemeId, extraId, UserAccountTemporaryStatus.EXCLUSION, UserAccountTemporaryStatus.INCLUSION);
    }

    /**
     * The old status in the WHERE clause makes this a compare-and-set. It returns true only when
     * exactly one row matched the id, the scheme and the expected status. A wrong scheme, an
     * unknown id, or a row already in the target status changes nothing and returns false.
     */
    private boolean changeStatus(long schemeId, long extraId, UserAccountTemporaryStatus from, UserAccountTemporaryStatus to) {
        return jdbcTemplate.update("UPDATE cloudshell_user_account_scheme_extra SET status = :to "
                        + "WHERE id = :id AND scheme_id = :schemeId AND status = :from",
                new MapSqlParameterSource("id", extraId)
                        .addValue("schemeId", schemeId)
                        .addValue("from", from.name())
                        .addValue("to", to.name())) == 1;
    }

    /**
     * Binds every column under the key its INSERT placeholder uses. Status is bound by enum name.
     * Null wrapper values are bound as SQL NULL.
     */
    private static SqlParameterSource toParams(CloudshellUserAccountSchemeExtra extra) {
        return new MapSqlParameterSource()
                .addValue("id", extra.getId())
                .addValue("schemeId", extra.getSchemeId())
                .addValue("status", extra.getStatus().name())
                .addValue("remoteAccountEmail", extra.getRemoteAccountEmail())
                .addValue("remoteAccountName", extra.getRemoteAccountName())
                .addValue("remoteAccountPhone", extra.getRemoteAccountPhone())
                .addValue("remoteAccountPasswdLength", extra.getRemoteAccountPasswdLength())
                .addValue("remoteAccountPassword", extra.getRemoteAccountPassword())
                .addValue("remoteAccountSalt", extra.getRemoteAccountSalt())
                .addValue("remoteAccountBindAuthFlag", extra.getRemoteAccountBindAuthFlag())
                .addValue("remoteAccountChangePasswordFlag", extra.getRemoteAccountChangePasswordFlag())
                .addValue("remoteAccountDoubleAuthFlag", extra.getRemoteAccountDoubleAuthFlag())
                .addValue("remoteUserCode", extra.getRemoteUserCode())
                .addValue("remoteUserName", extra.getRemoteUserName())
                .addValue("remoteUserEmailAddr", extra.getRemoteUserEmailAddr())
                .addValue("remoteUserIdCard", extra.getRemoteUserIdCard())
                .addValue("remoteUserNumber", extra.getRemoteUserNumber())
                .addValue("remoteUserPhone", extra.getRemoteUserPhone())
                .addValue("remoteUserSex", extra.getRemoteUserSex())
                .addValue("remoteContactAddr", extra.getRemoteContactAddr())
                .addValue("remoteUserSourceType", extra.getRemoteUserSourceType())
                .addValue("remoteUserWorkTel", extra.getRemoteUserWorkTel())
                .addValue("remoteExpiredDate", extra.getRemoteExpiredDate())
                .addValue("remoteUserPeriodTime", extra.getRemoteUserPeriodTime())
                .addValue("remoteOrgCodes", extra.getRemoteOrgCodes())
                .addValue("remoteRoleCodes", extra.getRemoteRoleCodes())
                .addValue("remoteInvoice", extra.getRemoteInvoice())
                .addValue("remoteExtend", extra.getRemoteExtend());
    }

    /**
     * Reads columns by name, so their order in COLUMNS does not matter here. The id and scheme_id
     * columns use getLong, so an SQL NULL becomes 0.
     */
    private static CloudshellUserAccountSchemeExtra mapRow(ResultSet rs, int rowNum) throws SQLException {
        CloudshellUserAccountSchemeExtra extra = new CloudshellUserAccountSchemeExtra();
        extra.setId(rs.getLong("id"));
        extra.setSchemeId(rs.getLong("scheme_id"));
        // valueOf throws IllegalArgumentException on a stored name that is not a
        // UserAccountTemporaryStatus constant, and NullPointerException on a NULL status.
        extra.setStatus(UserAccountTemporaryStatus.valueOf(rs.getString("status")));
        extra.setRemoteAccountEmail(rs.getString("remote_account_email"));
        extra.setRemoteAccountName(rs.getString("remote_account_name"));
        extra.setRemoteAccountPhone(rs.getString("remote_account_phone"));
        // getObject with Integer.class keeps SQL NULL as null, unlike the three flag columns
        // below.
        extra.setRemoteAccountPasswdLength(rs.getObject("remote_account_passwd_length", Integer.class));
        extra.setRemoteAccountPassword(rs.getString("remote_account_password"));
        extra.setRemoteAccountSalt(rs.getString("remote_account_salt"));
        // The three flag columns are read with getInt, so an SQL NULL in any of them becomes 0.
        extra.setRemoteAccountBindAuthFlag(rs.getInt("remote_account_bind_auth_flag"));
        extra.setRemoteAccountChangePasswordFlag(rs.getInt("remote_account_change_password_flag"));
        extra.setRemoteAccountDoubleAuthFlag(rs.getInt("remote_account_double_auth_flag"));
        extra.setRemoteUserCode(rs.getString("remote_user_code"));
        extra.setRemoteUserName(rs.getString("remote_user_name"));
        extra.setRemoteUserEmailAddr(rs.getString("remote_user_email_addr"));
        extra.setRemoteUserIdCard(rs.getString("remote_user_id_card"));
        extra.setRemoteUserNumber(rs.getString("remote_user_number"));
        extra.setRemoteUserPhone(rs.getString("remote_user_phone"));
        extra.setRemoteUserSex(rs.getObject("remote_user_sex", Integer.class));
        extra.setRemoteContactAddr(rs.getString("remote_contact_addr"));
        extra.setRemoteUserSourceType(rs.getObject("remote_user_source_type", Integer.class));
        extra.setRemoteUserWorkTel(rs.getString("remote_user_work_tel"));
        extra.setRemoteExpiredDate(rs.getObject("remote_expired_date", LocalDate.class));
        extra.setRemoteUserPeriodTime(rs.getObject("remote_user_period_time", LocalDateTime.class));
        extra.setRemoteOrgCodes(rs.getString("remote_org_codes"));
        extra.setRemoteRoleCodes(rs.getString("remote_role_codes"));
        extra.setRemoteInvoice(rs.getString("remote_invoice"));
        extra.setRemoteExtend(rs.getString("remote_extend"));
        return extra;
    }

    /**
     * Keyset pages of the scheme's included extras.
     */
    private class IncludeIterator extends AbstractDataIterator<CloudshellUserAccountSchemeExtra> {

        /**
         * Fixed for the iterator's life; every page filters on this scheme.
         */
        private final long schemeId;
        /**
         * Highest id delivered so far; each page query starts strictly after it.
         */
        private long lastId;

        IncludeIterator(long schemeId) {
            super(PAGE_SIZE);
            this.schemeId = schemeId;
            // Long.MIN_VALUE makes the first query's "id > :lastId" match every id, including
            // negative ones.
            this.lastId = Long.MIN_VALUE;
        }

        @Override
        protected void load(List<CloudshellUserAccountSchemeExtra> buff, int limit) throws Exception {
            // Filtering on id > lastId and ordering by id gives keyset paging, which repeats or
            // skips no row as offsets could. For example, with a limit of 500 and a first page
            // ending at id 910, the next query asks for id > 910.
            List<CloudshellUserAccountSchemeExtra> page = jdbcTemplate.query("SELECT " + COLUMNS
                            + " FROM cloudshell_user_account_scheme_extra WHERE scheme_id = :schemeId AND status = :status"
                            + " AND id > :lastId ORDER BY id LIMIT :limit",
                    new MapSqlParameterSource("schemeId", schemeId)
                            .addValue("status", UserAccountTemporaryStatus.INCLUSION.name())
                            .addValue("lastId", lastId)
                            .addValue("limit", limit),
                    TaskExtrUserAccountSchemeRepository::mapRow);
            // An empty page leaves lastId and buff untouched.
            if (!page.isEmpty()) {
                // The page is sorted by id, so its last element holds the highest id read.
                lastId = page.get(page.size() - 1).getId();
                buff.addAll(page);
            }
        }
    }
}
