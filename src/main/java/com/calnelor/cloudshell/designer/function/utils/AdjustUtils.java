/*
 * Applies an INCLUDE or EXCLUDE decision to one function participant and to what the target graph
 * reaches below it. adjust first sets the root's merge state and starts a new diff graph that
 * holds only that root. It then scans the target graph from the root, setting each qualifying
 * child's state and copying its parent links into the diff graph. Finally it merges the diff graph
 * onto the target through FunctionDesignScheme and returns the merged graph.
 */
package com.calnelor.cloudshell.designer.function.utils;

import com.calnelor.cloudshell.designer.function.FunctionDesignScheme;
import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

public class AdjustUtils {
    /**
     * The scan starts from diffParticipant. Any operation other than INCLUDE or EXCLUDE throws
     * before either graph is touched.
     */
    public static <T> LevelGraph adjust(LevelGraph targetGraph, FunctionParticipant<T> diffParticipant, DesignSchemeAdjustOperation operation) {
        if (operation == DesignSchemeAdjustOperation.EXCLUDE) {
            diffParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
        } else if (operation == DesignSchemeAdjustOperation.INCLUDE) {
            diffParticipant.setMergeState(null);
        } else {
            throw new IllegalArgumentException("operation must be INCLUDE or EXCLUDE");
        }
        // Because the diff graph starts with only the root, the later merge carries just the root
        // and the edges added during the scan.
        LevelGraph diffGraph = LevelGraph.Builder.anLevelGraph().build(diffParticipant);
        targetGraph.scan(
                diffParticipant,
                (parents, participant, inner) -> {
                    // A null participant, or one that is not a FunctionParticipant, ends its visit
                    // with OVER rather than CONTINUE.
                    if(participant == null) {
                        return LevelGraphScanConsumer.Action.OVER;
                    }
                    if (!(participant instanceof FunctionParticipant)) {
                        return LevelGraphScanConsumer.Action.OVER;
                    }

                    FunctionParticipant<T> functionParticipant = (FunctionParticipant<T>) participant;
                    // Participants with no type, the root itself and parentless nodes return
                    // CONTINUE without adding anything to the diff graph.
                    if (functionParticipant.getParticipantType() == null) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    if (diffParticipant.equals(functionParticipant)) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    if (parents == null || parents.isEmpty()) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    // One link per parent; EXCLUDE marks the child for each, INCLUDE clears its
                    // state, as it does the root's.
                    parents.forEach(parent -> {
                        switch (operation) {
                            case EXCLUDE:
                                functionParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
                                break;
                            case INCLUDE:
                                functionParticipant.setMergeState(null);
                                break;
                        }
                        diffGraph.add(parent, participant);
                    });
                    return LevelGraphScanConsumer.Action.CONTINUE;
                }
        );
        // The diff graph is the source and the target graph is the target, so the changed states
        // are merged onto the target graph. The result of afterMerged is what this method returns.
        FunctionDesignScheme functionDesignScheme = FunctionDesignScheme.builder().source(diffGraph).target(targetGraph).build();
        return functionDesignScheme.afterMerged();
    }
}
