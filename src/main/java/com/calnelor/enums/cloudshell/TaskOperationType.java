package com.calnelor.enums.cloudshell;

/**
 * What an operation does to its target, stored by name.
 */
public enum TaskOperationType {
    SAVE,
    DELETE
}
