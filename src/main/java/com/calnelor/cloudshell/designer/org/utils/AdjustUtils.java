/*
 * Applies an INCLUDE or EXCLUDE adjustment to one participant of an organization graph. adjust
 * marks the participant and copies its subtree out of the target graph into a new graph rooted at
 * it, marking each descendant the same way. It then merges that graph back against the target
 * through OrgDesignScheme and returns the merged result.
 */
package com.calnelor.cloudshell.designer.org.utils;

import com.calnelor.cloudshell.designer.org.OrgDesignScheme;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

public class AdjustUtils {
    /**
     * 按照操作将diffParticipant进行插入或者删除
     *
     * @param targetGraph     目标树
     * @param diffParticipant 需要调整的数据
     * @param operation       操作
     */
    public static LevelGraph adjust(LevelGraph targetGraph, OrgParticipant diffParticipant, DesignSchemeAdjustOperation operation) {
        // The state is set on the passed object itself, so the caller's participant changes; any
        // operation other than these two fails before either graph is touched.
        if (operation == DesignSchemeAdjustOperation.EXCLUDE) {
            diffParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
        } else if (operation == DesignSchemeAdjustOperation.INCLUDE) {
            // INCLUDE clears the mark; the scan below clears it on the descendants too.
            diffParticipant.setMergeState(null);
        } else {
            throw new IllegalArgumentException("operation must be INCLUDE or EXCLUDE");
        }
        // 将diffParticipant提升到树根
        LevelGraph diffGraph = LevelGraph.Builder.anLevelGraph().build(diffParticipant);
        // 以diffParticipant为树根，收集其在目标树中的子树
        targetGraph.scan(diffParticipant, (parents, participant, inner) -> {
            // The scan starts from diffParticipant; a null or non-org participant ends the visit
            // with OVER.
            if (participant == null) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            if (!(participant instanceof OrgParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            OrgParticipant orgParticipant = (OrgParticipant) participant;
            // The root was already marked and made the root of diffGraph, so it is only passed
            // through.
            if (diffParticipant.equals(orgParticipant)) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }

            if (parents != null && !parents.isEmpty()) {
                parents.forEach(parent -> {
                    // The operation spreads down to every descendant, not just the root.
                    switch (operation) {
                        case EXCLUDE:
                            orgParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
                            break;
                        case INCLUDE:
                            orgParticipant.setMergeState(null);
                            break;
                    }
                    // Each parent-child edge is copied, so a descendant with several parents is
                    // linked under each of them; setting the state once per parent just repeats
                    // the same value.
                    diffGraph.add(parent, participant);
                });
            }
            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        // The adjusted subtree becomes the merge source and targetGraph the merge target; the
        // returned graph is whatever afterMerged produces from them.
        OrgDesignScheme orgDesignScheme = OrgDesignScheme.builder().source(diffGraph).target(targetGraph).build();
        return orgDesignScheme.afterMerged();
    }

}
