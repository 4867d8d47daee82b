/*
 * Orders task operations by where their target appears in a given priority list. A target earlier
 * in the list sorts first. Targets that are not in the list share the last place and compare as
 * equal.
 */
package com.calnelor.cloudshell.designer.utils;

import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskOperationTargetComparator implements Comparator<CloudshellTaskOperation> {
    /**
     * The constructor always replaces this empty default with the list it is given.
     */
    private List<TaskOperationTarget> targetPriorityOrder = Collections.emptyList();

    public TaskOperationTargetComparator(List<TaskOperationTarget> targetPriorityOrder) {
        this.targetPriorityOrder = targetPriorityOrder;
    }

    @Override
    public int compare(final CloudshellTaskOperation o1, final CloudshellTaskOperation o2) {
        final TaskOperationTarget t1 = o1.getTarget();
        final TaskOperationTarget t2 = o2.getTarget();
        // targets missing from the priority list sort last
        int i1 = targetPriorityOrder.indexOf(t1);
        if (i1 < 0) {
            // Using MAX_VALUE puts such targets after every listed one. With priority [A, B],
            // comparing A with an unlisted C compares 0 with MAX_VALUE, so A sorts first.
            i1 = Integer.MAX_VALUE;
        }
        int i2 = targetPriorityOrder.indexOf(t2);
        if (i2 < 0) {
            i2 = Integer.MAX_VALUE;
        }
        // Integer.compare avoids the overflow that i1 - i2 would cause when one index is
        // MAX_VALUE.
        return Integer.compare(i1, i2);
    }
}
