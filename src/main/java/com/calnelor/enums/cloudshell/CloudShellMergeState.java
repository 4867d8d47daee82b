package com.calnelor.enums.cloudshell;

/**
 * Merge state of a participant in a design scheme.
 */
public enum CloudShellMergeState {
    CREATED,
    CHANGED,
    NO_CHANGE,
    EXCLUDE,
    CONFLICT
}
