package com.calnelor.enums.cloudshell;

/**
 * Node types of the role graph.
 */
public enum RoleParticipantType {
    ROLE,
    RESOURCE_SET,
    RESOURCE_CODE;

    /**
     * Participant id, unique per side, type and identifier, e.g. "S-ROLE-42".
     */
    public String generateId(DataType dataType, Long identifier) {
        return dataType.abbr() + "-" + name() + "-" + identifier;
    }
}
