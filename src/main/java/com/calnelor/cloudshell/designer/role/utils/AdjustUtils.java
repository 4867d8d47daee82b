/*
 * Marks one role participant and every participant reached from it in the target graph as
 * excluded, or clears that mark, then merges the result back into the target graph. The operation
 * is first applied to the root participant, which also seeds a new graph. Scanning the target
 * graph from that root then copies each reached parent-to-child edge into the new graph and gives
 * each child the same merge state. Finally a role design scheme takes the new graph as source and
 * the target graph as target, and its merged graph is returned. Merge states are changed in place,
 * so the participant objects of the target graph are modified as well.
 */
package com.calnelor.cloudshell.designer.role.utils;

import com.calnelor.cloudshell.designer.role.RoleDesignScheme;
import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

public class AdjustUtils {
    /**
     * Only INCLUDE and EXCLUDE are accepted; any other operation, UNKNOWN included, fails before
     * the graph is read or changed.
     */
    public static <T> LevelGraph adjust(final LevelGraph targetGraph, RoleParticipant<T> diffParticipant, final DesignSchemeAdjustOperation operation) {
        if (DesignSchemeAdjustOperation.EXCLUDE == operation) {
            diffParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
        } else if (DesignSchemeAdjustOperation.INCLUDE == operation) {
            diffParticipant.setMergeState(null);
        } else {
            throw new IllegalArgumentException("operation must be INCLUDE or EXCLUDE");
        }
        // The diff graph starts with only the root participant, and every edge added during the
        // scan hangs below it.
        final LevelGraph diffGraph = LevelGraph.Builder.anLevelGraph().build(diffParticipant);
        // The scan starts at the diff participant, so only the part of the target graph reached
        // from it is affected.
        targetGraph.scan(diffParticipant, (parents, participant, inner) -> {
            if (null == participant) {
                return LevelGraphScanConsumer.Action.OVER;
            } else {
                // Nodes of another participant type end the branch with OVER, so the unchecked
                // cast below only sees role participants.
                if(!(participant instanceof RoleParticipant)) {
                    return LevelGraphScanConsumer.Action.OVER;
                }
                RoleParticipant<T> roleParticipant = (RoleParticipant<T>) participant;
                // A participant without a participant type is passed over with CONTINUE: its state
                // is not changed and no edge is added for it.
                if(null == roleParticipant.getParticipantType()) {
                    return LevelGraphScanConsumer.Action.CONTINUE;
                }

                // 相等的就不继续了
                if(diffParticipant.equals(roleParticipant)) {
                    return LevelGraphScanConsumer.Action.CONTINUE;
                }

                // A node with no parents gets no edge and keeps its merge state.
                if (null != parents && !parents.isEmpty()) {
                    parents.forEach(parent -> {
                        // EXCLUDE marks reached participants; INCLUDE clears their merge state,
                        // as it does the root's.
                        switch (operation) {
                            case EXCLUDE:
                                roleParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
                                break;
                            case INCLUDE:
                                roleParticipant.setMergeState(null);
                        }
                        // The same child is added once for each of its parents, so a node with two
                        // parents gets two edges in the diff graph.
                        diffGraph.add(parent, participant);
                    });
                }
            }
            return LevelGraphScanConsumer.Action.CONTINUE;
        });
        final RoleDesignScheme roleDesignScheme = RoleDesignScheme.builder().source(diffGraph).target(targetGraph).build();
        return roleDesignScheme.afterMerged();
    }
}
