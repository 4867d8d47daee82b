package com.calnelor.enums.cloudshell;

/**
 * Node types of the function graph.
 */
public enum FunctionParticipantType {
    TENANT,
    SERVICE_PACKAGE,
    RESOURCE_SET,
    RESOURCE_CODE;

    /**
     * Participant id, unique per side, type and identifier, e.g. "S-RESOURCE_SET-42".
     */
    public String generateId(DataType dataType, Long identifier) {
        return dataType.abbr() + "-" + name() + "-" + identifier;
    }
}
