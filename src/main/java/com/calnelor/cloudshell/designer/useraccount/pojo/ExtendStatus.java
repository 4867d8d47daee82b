/*
 * Lists how far the extended data agrees, each constant with a fixed int code. It can be looked up
 * by that code or by name, and any lookup that finds nothing gives UNKNOWN instead of failing.
 */
package com.calnelor.cloudshell.designer.useraccount.pojo;

import java.util.stream.Stream;

public enum ExtendStatus {
    UNKNOWN(0),
    CONSISTENT(1),
    PARTIAL_CONSISTENCY(2),
    INCONSISTENCY(3);
    private final int value;

    ExtendStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Scans every constant for the code, so valueOf(2) gives PARTIAL_CONSISTENCY and valueOf(9)
     * gives UNKNOWN.
     */
    public static ExtendStatus valueOf(int value) {
        return Stream.of(ExtendStatus.values()).filter(v -> v.value() == value).findFirst().orElse(UNKNOWN);
    }

    /**
     * The match ignores case, so "consistent" gives CONSISTENT. A null name matches no constant
     * and gives UNKNOWN.
     */
    public static ExtendStatus fromName(String name) {
        return Stream.of(ExtendStatus.values()).filter(v -> v.name().equalsIgnoreCase(name)).findFirst().orElse(UNKNOWN);
    }
}
