package com.calnelor.cloudshell.designer;

import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;

/**
 * <pre>
 *   Adjustment for the specified design scheme.
 * </pre>
 *
 */
public interface DesignSchemeAdjustment {

    /**
     * The operation of this adjustment.
     *
     * @return operation of the adjustment.
     */
    DesignSchemeAdjustOperation operation();

}
