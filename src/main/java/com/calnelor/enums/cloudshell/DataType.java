package com.calnelor.enums.cloudshell;

/**
 * Side of a participant: the remote (source) tenant or the local (target) tenant.
 */
public enum DataType {
    SOURCE("S"),
    TARGET("T");

    private final String abbr;

    DataType(String abbr) {
        this.abbr = abbr;
    }

    /**
     * Short prefix used in participant ids.
     */
    public String abbr() {
        return abbr;
    }
}
