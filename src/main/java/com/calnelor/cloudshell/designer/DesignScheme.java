package com.calnelor.cloudshell.designer;

import com.calnelor.enums.cloudshell.DesignSchemeType;

/**
 * <pre>
 *   Task design scheme
 * </pre>
 *
 */
public interface DesignScheme<T> {

    /**
     * The type of scheme.
     *
     * @return {@link DesignSchemeType}
     */
    DesignSchemeType type();

    /**
     * The scheme original source.
     *
     * @return return original source data model.
     */
    T source();

    /**
     * The scheme after merged.
     *
     * @return return after merged data model.
     */
    T afterMerged();

    /**
     * Convert to json string.
     *
     * @return json representation of the scheme.
     */
    String toJsonString();

}
