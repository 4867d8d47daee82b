package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.Getter;

/**
 * The callbacks {@link LevelGraph#merge(LevelGraph, MergeOperator)} uses.
 */
@Getter
@Builder
public class MergeOperator {
    /**
     * Merges a source node into the target node it matched.
     */
    private final Merger merger;

    /**
     * Decides whether a source node is valid; none means every node is valid.
     */
    @Builder.Default
    private final Validator validator = participant -> true;

    /**
     * Applied to an invalid source node and to each source descendant none of whose source parents
     * is valid.
     */
    @Builder.Default
    private final Consumer<Participant> invalidConsumer = participant -> { };

    /**
     * Applied to a valid source node that matched nothing and was inserted into the target.
     */
    @Builder.Default
    private final Consumer<Participant> addSuccessConsumer = participant -> { };

    @FunctionalInterface
    public interface Merger {
        boolean merge(Participant target, Participant source, LevelGraph inner);
    }

    @FunctionalInterface
    public interface Validator {
        boolean validate(Participant participant);
    }
}
