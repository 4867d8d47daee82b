/*
 * Holds a snapshot of one remote user account and its user, taken for a user account scheme,
 * together with whether that account is included. schemeId ties the row to its scheme. The
 * remoteAccount fields copy the account, the remoteUser fields copy the user, and org codes, role
 * codes and extend data are kept as JSON text.
 */
package com.calnelor.jooq.tables.pojos;

import com.calnelor.enums.cloudshell.extra.UserAccountTemporaryStatus;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of cloudshell_user_account_scheme_extra: one remote user account kept by a user account scheme.
 */
@Data
@NoArgsConstructor
public class CloudshellUserAccountSchemeExtra implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Id of the owning design scheme row; a scheme can hold many of these rows.
     */
    private Long schemeId;
    private UserAccountTemporaryStatus status;

    private String remoteAccountEmail;
    private String remoteAccountName;
    private String remoteAccountPhone;
    private Integer remoteAccountPasswdLength;
    private String remoteAccountPassword;
    private String remoteAccountSalt;
    private Integer remoteAccountBindAuthFlag;
    private Integer remoteAccountChangePasswordFlag;
    private Integer remoteAccountDoubleAuthFlag;

    private String remoteUserCode;
    private String remoteUserName;
    private String remoteUserEmailAddr;
    private String remoteUserIdCard;
    private String remoteUserNumber;
    private String remoteUserPhone;
    private Integer remoteUserSex;
    private String remoteContactAddr;
    private Integer remoteUserSourceType;
    private String remoteUserWorkTel;
    /**
     * The expiry keeps only a date, while remoteUserPeriodTime keeps a time of day as well.
     */
    private LocalDate remoteExpiredDate;
    private LocalDateTime remoteUserPeriodTime;

    /**
     * JSON array, "[]" when empty.
     */
    private String remoteOrgCodes;
    /**
     * JSON array, "[]" when empty.
     */
    private String remoteRoleCodes;
    /**
     * Plain String with no stated format, unlike the three JSON array fields around it.
     */
    private String remoteInvoice;
    /**
     * JSON array, "[]" when empty.
     */
    private String remoteExtend;
}
