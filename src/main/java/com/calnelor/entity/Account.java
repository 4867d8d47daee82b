/*
 * JPA entity mapped to the account table, holding an account's tenant, login identity, credentials
 * and flags; JSON reading skips unknown properties, so extra input fields do not fail
 * deserialization.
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

/**
 * 账户. The id is assigned by the caller.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "account")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account implements Serializable {

    @Id
    private Long accountId;

    private Long tenantId;

    /**
     * Username, email and telPhone are the three values AccountDao matches when it looks for
     * existing accounts.
     */
    private String username;

    private String email;

    private String telPhone;

    private String password;

    private String salt;

    private Boolean changePasswordFlag;

    private Boolean doubleAuthFlag;

    private Boolean bindAuthFlag;

    private Integer passwdLength;

    private Integer status;
}
