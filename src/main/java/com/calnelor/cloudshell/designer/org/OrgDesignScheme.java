/*
 * Holds a source and a target organisation level graph and merges the source into the target at
 * most once per instance. The merge uses a MergeOperator built from three static callbacks.
 * afterMerged runs the merge on first use and records it in the merged flag, and toJsonString
 * renders the merged graph as a Node tree. The merge changes the target graph in place, so after
 * it runs the instance's target is the merged result.
 */
package com.calnelor.cloudshell.designer.org;

import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.pojo.Node;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.utils.graph.Participant;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.MergeOperator;

import io.geewit.web.utils.JsonUtils;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
public class OrgDesignScheme implements DesignScheme<LevelGraph> {
    private LevelGraph source;

    private LevelGraph target;

    @Builder.Default
    private boolean merged = false;

    /**
     * Merges only when both sides are OrgParticipants and then delegates to the target's merge.
     * Any other pairing, including a null on either side, answers false.
     */
    private static final MergeOperator.Merger MERGER = (targetParticipant, sourceParticipant, inner) -> {
        if (targetParticipant == null || sourceParticipant == null) return false;
        if (!(targetParticipant instanceof OrgParticipant)) return false;
        if (!(sourceParticipant instanceof OrgParticipant)) return false;
        return ((OrgParticipant) targetParticipant).merge((OrgParticipant) sourceParticipant);
    };

    /**
     * A participant with no source is valid. One with a source uses its valid flag when the flag
     * is set and counts as valid when it is null. Null and non-org participants are invalid.
     */
    private static final MergeOperator.Validator VALIDATOR = participant -> {
        if (participant == null) return false;
        if (!(participant instanceof OrgParticipant)) return false;
        OrgParticipant orgParticipant = (OrgParticipant) participant;
        if (orgParticipant.getSource() == null) return true;
        if (orgParticipant.getValid() != null) return orgParticipant.getValid();
        return true;
    };

    /**
     * Marks an org participant invalid by setting valid to false. Other participants are left
     * unchanged.
     */
    private static final Consumer<Participant> INVALID_CONSUMER = participant -> {
        if (participant == null) return;
        if (!(participant instanceof OrgParticipant)) return;
        OrgParticipant orgParticipant = (OrgParticipant) participant;
        orgParticipant.setValid(false);
    };

    private static final MergeOperator MERGE_OPERATOR = MergeOperator.builder()
            .merger(MERGER)
            .validator(VALIDATOR)
            .invalidConsumer(INVALID_CONSUMER)
            .build();


    @Override
    public DesignSchemeType type() {
        return DesignSchemeType.ORG_SCHEME;
    }

    @Override
    public LevelGraph source() {
        return source;
    }

    public LevelGraph target() {
        return target;
    }

    @Override
    public LevelGraph afterMerged() {
        // Repeated calls return the same graph without merging again.
        if (merged) {
            return target;
        }
        if (target == null) {
            // With no target, the source graph reference itself becomes the target and the result;
            // it is not copied.
            target = source;
        } else {
            target.merge(source, MERGE_OPERATOR);
        }
        merged = true;
        return target;
    }

    @Override
    public String toJsonString() {
        // Rendering runs the merge first if it has not run yet.
        LevelGraph afterMerged = afterMerged();
        final Node node = Node.render(afterMerged);
        return JsonUtils.toJson(node);
    }
}
