/*
 * Copies an org participant's properties into a designer Node through a MapStruct-generated
 * implementation; Node properties with no source are left unset rather than reported.
 */
package com.calnelor.cloudshell.designer.org.mapstruct;

import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.pojo.Node;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface OrgParticipantToNodeMapper {

    OrgParticipantToNodeMapper INSTANCE = Mappers.getMapper(OrgParticipantToNodeMapper.class);

    Node fromParticipant(OrgParticipant participant);

}
