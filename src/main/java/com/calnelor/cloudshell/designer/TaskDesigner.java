package com.calnelor.cloudshell.designer;

import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.utils.progress.Progress;

/**
 * <pre>
 *   Task designer, for generating task step by step.
 * </pre>
 *
 */
public interface TaskDesigner {

    /**
     * <pre>
     *  The designer support specified {@link DesignSchemeType} type
     * </pre>
     *
     * @return supported design scheme type
     */
    DesignSchemeType support();

    /**
     * <pre>
     *  Designer the scheme of task
     * </pre>
     *
     * @param taskId task id
     * @return design scheme
     */
    DesignScheme<?> design(long taskId);

    /**
     * <pre>
     *   Specify task id, call for detailed design process.
     * </pre>
     *
     * @param taskId task id
     * @param progress progress to notify detail design progress information
     */
    void design(long taskId, Progress<DesignScheme<?>> progress);

    /**
     * <pre>
     *   Adjust the design scheme
     * </pre>
     *
     * @param taskId task id
     * @param adjustment adjustment object
     */
    void adjust(long taskId, DesignSchemeAdjustment adjustment);

    /**
     * <pre>
     *   Generic execution plan from current design scheme.
     * </pre>
     *
     * @param taskId task id
     */
    void generateExecutionPlan(long taskId);

    /**
     * <pre>
     *   Generic execution plan from current design scheme,
     *   this method provides a chance for monitoring the progress
     *   if necessary.
     * </pre>
     *
     * @param taskId task id
     * @param progress progress chance to collect progress information
     */
    void generateExecutionPlan(long taskId, Progress<?> progress);

    /**
     * <pre>
     *     Parse the text to a specified design scheme adjustment object.
     * </pre>
     *
     * @param text the text representation of adjustment
     * @return the adjustment object as specified by the text
     */
    DesignSchemeAdjustment parse(String text);

}
