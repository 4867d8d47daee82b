/*
 * Holds an untouched source function graph and an edited target graph, produces their merged
 * result once and lazily, then serializes it for the frontend. afterMerged either adopts the
 * source as the target or merges the source into the target. The merge uses one shared
 * MergeOperator built from four static callbacks: a merger, a resource-code validator, an
 * invalid-node handler and an add-success handler. The merged flag caches that outcome, so later
 * calls to afterMerged and toJsonString reuse the same target instead of merging again.
 */
package com.calnelor.cloudshell.designer.function;

import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.cloudshell.designer.function.pojo.FrontendFunctionGraph;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.FunctionParticipantType;
import com.calnelor.utils.graph.Participant;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.MergeOperator;

import io.geewit.web.utils.JsonUtils;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
@Builder
public class FunctionDesignScheme implements DesignScheme<LevelGraph> {
    /**
     * xforce:定制码:资源码(xforce:\w+:\w+)
     */
    private final static Pattern RESOURCE_CODE_PATTERN = Pattern.compile("xforce:\\w+:\\w+");

    /**
     * 源数据，什么都没动过的树结构
     */
    private LevelGraph source;

    /**
     * 修改后的目标树结构
     */
    private LevelGraph target;

    /**
     * 是否已经合并
     */
    @Builder.Default
    private boolean merged = false;

    /**
     * Returns false without calling merge unless both participants are non-null
     * FunctionParticipant instances; otherwise FunctionParticipant.merge decides the result.
     */
    private final static MergeOperator.Merger MERGER = (targetParticipant, sourceParticipant, inner) -> {
        if (targetParticipant == null || sourceParticipant == null) {
            return false;
        }
        if (!(targetParticipant instanceof FunctionParticipant)) {
            return false;
        }
        if (!(sourceParticipant instanceof FunctionParticipant)) {
            return false;
        }
        return ((FunctionParticipant) targetParticipant).merge((FunctionParticipant) sourceParticipant);
    };

    /**
     * 资源码校验器
     */
    private final static MergeOperator.Validator VALIDATOR = participant -> {
        if (participant == null) {
            return false;
        }
        if (!(participant instanceof FunctionParticipant)) {
            return false;
        }
        val functionParticipant = (FunctionParticipant<?>)participant;
        // A participant with no source data is accepted without any check.
        if (functionParticipant.getSource() == null) {
            return true;
        }
        // A verdict already stored on the participant is returned as is, so a resource-code
        // participant checked earlier is not matched again unless its flag is cleared. A prior
        // setValid(false) from the invalid handler also makes it fail here.
        if (functionParticipant.getValid() != null) {
            return functionParticipant.getValid();
        }
        // Only resource-code participants are pattern-checked and get a stored verdict; other
        // types pass and keep valid unset. A failing code is logged, marked EXCLUDE and rejected.
        if (functionParticipant.getParticipantType() == FunctionParticipantType.RESOURCE_CODE) {
            val valid = RESOURCE_CODE_PATTERN.matcher(functionParticipant.getSource().getCode()).matches();
            functionParticipant.setValid(valid);
            if (!valid) {
                log.warn("资源码不合法: {}", functionParticipant.getSource().getCode());
                functionParticipant.setMergeState(CloudShellMergeState.EXCLUDE);
                return false;
            }
        }
        return true;
    };

    /**
     * Marks a participant handed over by the merge as invalid, which the validator above then
     * returns as its stored verdict.
     */
    private final static Consumer<Participant> INVALID_CONSUMER = participant -> {
        if (participant == null) {
            return;
        }
        if (!(participant instanceof FunctionParticipant)) {
            return;
        }
        FunctionParticipant<?> functionParticipant = (FunctionParticipant<?>)participant;
        functionParticipant.setValid(false);
    };

    /**
     * Tags a participant with CREATED when the merge reports it as successfully added.
     */
    private final static Consumer<Participant> ADD_SUCCESS_CONSUMER = participant -> {
        if (participant == null) {
            return;
        }
        if (!(participant instanceof FunctionParticipant)) {
            return;
        }
        FunctionParticipant<?> functionParticipant = (FunctionParticipant<?>)participant;
        functionParticipant.setMergeState(CloudShellMergeState.CREATED);
    };

    /**
     * Built once and shared by every instance; none of its callbacks touches instance fields.
     */
    private final static MergeOperator MERGE_OPERATOR = MergeOperator.builder()
            .merger(MERGER)
            .validator(VALIDATOR)
            .invalidConsumer(INVALID_CONSUMER)
            .addSuccessConsumer(ADD_SUCCESS_CONSUMER)
            .build();

    @Override
    public DesignSchemeType type() {
        return DesignSchemeType.FUNCTION_SCHEME;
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
        // Second and later calls return the stored result without merging again.
        if (merged) {
            return target;
        }
        // With no edited target, the source graph itself becomes the target, so both fields then
        // refer to the same graph object.
        if (target == null) {
            target = source;
        } else {
            target.merge(source, MERGE_OPERATOR);
        }
        this.merged = true;
        return this.target;
    }

    @Override
    public String toJsonString() {
        // Serializing forces the merge, so calling this before afterMerged still yields merged
        // data and sets merged.
        val graph = afterMerged();
        val functionGraph = FrontendFunctionGraph.render(graph);
        return JsonUtils.toJson(functionGraph);
    }
}
