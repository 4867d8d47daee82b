package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.token.domain.ITokenUser;

/**
 * Holds the user bound to the current thread by the sign-in of the larger service, which this
 * program does not have.
 */
public final class UserInfoHolder {

    private static final ThreadLocal<ITokenUser> CURRENT_USER = new ThreadLocal<>();

    private UserInfoHolder() {
    }

    /**
     * @return the user bound to the current thread, or null when none is bound
     */
    public static ITokenUser currentUser() {
        return CURRENT_USER.get();
    }
}
