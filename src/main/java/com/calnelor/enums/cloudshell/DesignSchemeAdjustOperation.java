package com.calnelor.enums.cloudshell;

/**
 * Operation of a design scheme adjustment.
 */
public enum DesignSchemeAdjustOperation {
    UNKNOWN,
    INCLUDE,
    EXCLUDE
}
