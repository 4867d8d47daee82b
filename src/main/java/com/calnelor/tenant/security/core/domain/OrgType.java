package com.calnelor.tenant.security.core.domain;

import io.geewit.core.utils.enums.Value;

/**
 * Organization type, stored as an int token; the separator ends each id in an org's parentIds path.
 */
public enum OrgType implements Value {
    NORMAL(1, "#");

    private final int value;
    private final String separator;

    OrgType(int value, String separator) {
        this.value = value;
        this.separator = separator;
    }

    @Override
    public int value() {
        return value;
    }

    public String separator() {
        return separator;
    }
}
