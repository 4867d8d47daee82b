/*
 * Maps a user row of sys_user: the account and tenant it belongs to, identity fields such as code,
 * number, name and id card, contact details, sex, source type and an expiry date.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.Date;

/**
 * 用户. The table is sys_user because "user" is reserved in H2.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "sys_user")
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    /**
     * Assigned by the caller; unlike the rel entities, there is no hook that generates it.
     */
    @Id
    private Long id;

    private Long accountId;

    /**
     * A user row names exactly one tenant.
     */
    private Long tenantId;

    private String userCode;

    private String userNumber;

    private String userName;

    private String userPhone;

    private Integer userSex;

    private String userEmailAddr;

    private String userIdCard;

    private String userWorkTel;

    private String contactAddr;

    private Integer sourceType;

    private Date expiredDate;
}
