package com.calnelor.enums.cloudshell;

/**
 * The design steps of a task. The value name is the path form (/steps/{step}); the database stores name().
 */
public enum DesignSchemeType {
    ORG_SCHEME("org"),
    FUNCTION_SCHEME("function"),
    ROLE_SCHEME("role"),
    USER_ACCOUNT_SCHEME("user-account");

    private final String valueName;

    DesignSchemeType(String valueName) {
        this.valueName = valueName;
    }

    public String valueName() {
        return valueName;
    }

    /**
     * Matches the value name or the constant name, ignoring case.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static DesignSchemeType fromValueName(String valueName) {
        for (DesignSchemeType type : values()) {
            if (type.valueName.equalsIgnoreCase(valueName) || type.name().equalsIgnoreCase(valueName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown design scheme type: " + valueName);
    }
}
