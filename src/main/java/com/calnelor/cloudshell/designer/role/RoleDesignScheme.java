/*
 * Merges a source role graph into a target role graph and renders the result as JSON for the front
 * end. The merge uses one shared MergeOperator whose callbacks act only on RoleParticipant nodes.
 * The merger delegates to RoleParticipant.merge and the validator decides validity. Participants
 * flagged as invalid get valid set to false, and participants flagged as added get the CREATED
 * state. afterMerged merges once and remembers this in the merged flag, so toJsonString and later
 * calls reuse the same graph.
 */
package com.calnelor.cloudshell.designer.role;

import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.cloudshell.designer.role.pojo.FrontendRoleGraph;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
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
public class RoleDesignScheme implements DesignScheme<LevelGraph> {

    private LevelGraph source;

    private LevelGraph target;

    @Builder.Default
    private boolean merged = false;

    /**
     * Reports no merge when either side is null or not a RoleParticipant; otherwise it returns the
     * result of merging the source into the target participant.
     */
    private static final MergeOperator.Merger MERGER = (targetParticipant, sourceParticipant, inner) -> {
        if (targetParticipant == null || sourceParticipant == null) {
            return false;
        }

        if (!(targetParticipant instanceof RoleParticipant)) {
            return false;
        }

        if (!(sourceParticipant instanceof RoleParticipant)) {
            return false;
        }

        return ((RoleParticipant) targetParticipant).merge((RoleParticipant) sourceParticipant);
    };
    /**
     * A participant with no source is valid; otherwise an explicit valid flag decides, and an
     * unset flag counts as valid. For example, source set with valid=false gives false, and source
     * set with valid=null gives true; a non-RoleParticipant is never valid.
     */
    private static final MergeOperator.Validator VALIDATOR = participant -> {
        if (participant == null) {
            return false;
        }
        if (!(participant instanceof RoleParticipant)) {
            return false;
        }
        RoleParticipant<?> roleParticipant = (RoleParticipant<?>) participant;
        if (roleParticipant.getSource() == null) {
            return true;
        }
        if (roleParticipant.getValid() != null) {
            return roleParticipant.getValid();
        }
        return true;
    };
    /**
     * Only flags a RoleParticipant as invalid; other participants are ignored.
     */
    private static final Consumer<Participant> INVALID_CONSUMER = participant -> {
        if (participant == null) {
            return;
        }
        if (!(participant instanceof RoleParticipant)) {
            return;
        }
        RoleParticipant<?> roleParticipant = (RoleParticipant<?>) participant;
        roleParticipant.setValid(false);
    };
    /**
     * Registered below as the add-success callback; it sets CREATED on a RoleParticipant and
     * ignores anything else.
     */
    private static final Consumer<Participant> ADD_SUCCESS_CONSUMER = participant -> {
        if (participant == null) {
            return;
        }
        if (!(participant instanceof RoleParticipant)) {
            return;
        }
        RoleParticipant<?> roleParticipant = (RoleParticipant<?>) participant;
        roleParticipant.setMergeState(CloudShellMergeState.CREATED);
    };

    /**
     * Built once and shared by every instance; none of its callbacks keeps state of its own.
     */
    private static final MergeOperator MERGE_OPERATOR = MergeOperator.builder()
            .merger(MERGER)
            .validator(VALIDATOR)
            .invalidConsumer(INVALID_CONSUMER)
            .addSuccessConsumer(ADD_SUCCESS_CONSUMER)
            .build();

    @Override
    public DesignSchemeType type() {
        return DesignSchemeType.ROLE_SCHEME;
    }

    @Override
    public LevelGraph source() {
        return this.source;
    }

    public LevelGraph target() {
        return this.target;
    }

    @Override
    public LevelGraph afterMerged() {
        // The merge changes target in place, so a repeated call returns the stored result instead
        // of merging again.
        if (merged) {
            return target;
        }
        // With no target, the source graph itself becomes the result, and none of the operator
        // callbacks run.
        if (target != null) {
            target.merge(source, MERGE_OPERATOR);
        } else {
            target = source;
        }
        merged = true;
        return target;
    }

    @Override
    public String toJsonString() {
        // Runs the merge if it has not happened yet, so calling this first has the same effect on
        // target as calling afterMerged.
        LevelGraph afterMerged = afterMerged();
        FrontendRoleGraph roleGraph = FrontendRoleGraph.render(afterMerged);
        return JsonUtils.toJson(roleGraph);
    }

}
