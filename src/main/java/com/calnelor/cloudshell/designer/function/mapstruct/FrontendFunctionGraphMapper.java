/*
 * Converts between the graph-side FunctionParticipant and the frontend Node in both directions,
 * copying id, participant type, source, target, merged and merge state; label has no participant
 * counterpart and is left unset. Both conversions are default methods, so INSTANCE serves them
 * without generated mapping code.
 */
package com.calnelor.cloudshell.designer.function.mapstruct;

import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.cloudshell.designer.function.pojo.Node;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface FrontendFunctionGraphMapper {

    FrontendFunctionGraphMapper INSTANCE = Mappers.getMapper(FrontendFunctionGraphMapper.class);


    default <T> Node<T> fromParticipant(FunctionParticipant<T> participant) {
        return Node.<T>builder()
                .id(participant.getId())
                .participantType(participant.getParticipantType())
                .source(participant.getSource())
                .target(participant.getTarget())
                .merged(participant.getMerged())
                .mergeState(participant.getMergeState())
                .build();
    }

    /**
     * Rebuilds a participant through decodeBuilder from the same six values fromParticipant reads,
     * so a round trip keeps those values.
     */
    default <T> FunctionParticipant<T> toParticipant(Node<T> node) {

        return FunctionParticipant.<T>decodeBuilder()
                .participantType(node.getParticipantType())
                .id(node.getId())
                .source(node.getSource())
                .target(node.getTarget())
                .merged(node.getMerged())
                .mergeState(node.getMergeState())
                .build();
    }
}
