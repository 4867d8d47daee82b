package com.calnelor.enums.cloudshell.extra;

/**
 * Whether a remote user account of a user account scheme is migrated.
 */
public enum UserAccountTemporaryStatus {
    INCLUSION,
    EXCLUSION
}
