package com.calnelor.enums.cloudshell;

/**
 * The kind of data an operation writes, stored by name.
 */
public enum TaskOperationTarget {
    UNKNOWN,
    COMPANY,
    ORGANIZATION,
    CUSTOMIZATION_SERVICE_PACKAGE,
    TENANT_SERVICE_PACKAGE,
    RESOURCE_SET,
    CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET,
    RESOURCE_CODE,
    RESOURCE_SET_RESOURCE_CODE,
    ROLE,
    ROLE_RESOURCE_SET,
    ACCOUNT,
    USER,
    USER_ROLE_REL,
    USER_ORG_REL,
    USER_TAG
}
