/*
 * Converts a RoleParticipant to a Node and back by copying the same six properties (id,
 * participant type, source, target, merged, merge state) through each type's builder. Both
 * conversions are default methods, so the implementation that INSTANCE obtains from
 * Mappers.getMapper adds no code, and properties outside these six are not carried over.
 */
package com.calnelor.cloudshell.designer.role.mapstruct;

import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.cloudshell.designer.role.pojo.Node;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy=ReportingPolicy.IGNORE)
public interface RoleGraphMapper {
    RoleGraphMapper INSTANCE = Mappers.getMapper(RoleGraphMapper.class);

    default <T> Node<T> fromParticipant(RoleParticipant<T> participant) {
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
     * Uses decodeBuilder rather than builder but sets the same six properties, so a round trip
     * keeps only those.
     */
    default <T> RoleParticipant<T> toParticipant(Node<T> node) {
        return RoleParticipant.<T>decodeBuilder()
            .participantType(node.getParticipantType())
            .id(node.getId())
            .source(node.getSource())
            .target(node.getTarget())
            .merged(node.getMerged())
            .mergeState(node.getMergeState())
            .build();
    }

}
