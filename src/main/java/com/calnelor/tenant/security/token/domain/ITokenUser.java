package com.calnelor.tenant.security.token.domain;

/**
 * The user a request token belongs to.
 */
public interface ITokenUser {

    Long getId();
}
