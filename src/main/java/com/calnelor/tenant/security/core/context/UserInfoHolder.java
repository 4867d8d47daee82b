package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.token.domain.ITokenUser;

/**
 * Holds the user bound to the current thread.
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

    public static void set(ITokenUser user) {
        CURRENT_USER.set(user);
    }

    public static void clear() {
        CURRENT_USER.remove();
    }
}
