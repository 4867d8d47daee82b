/*
 * Copies organization parameter fields between OrgParameter objects through a MapStruct update
 * method that skips the id. Both default methods build a fresh OrgParameter and copy values onto
 * it, so neither input object is changed.
 */
package com.calnelor.cloudshell.designer.org.mapstruct;

import com.calnelor.cloudshell.designer.org.graph.OrgParameter;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface OrgParameterMapper {
    OrgParameterMapper INSTANCE = Mappers.getMapper(OrgParameterMapper.class);

    /**
     * Keeps the target's id, copies the target's fields first, then the source's. The source is
     * applied last, so its values win for every field that update copies.
     */
    default OrgParameter cloneAndMerge(OrgParameter source, OrgParameter target){
        OrgParameter newParameter = OrgParameter.builder().id(target.getId()).build();
        update(target, newParameter);
        update(source, newParameter);
        return newParameter;
    }

    default OrgParameter cloneFromSource(OrgParameter source){
        OrgParameter newParameter = OrgParameter.builder().build();
        update(source, newParameter);
        return newParameter;
    }

    /**
     * Without this ignore, update would also copy the id, and cloneAndMerge would lose the
     * target's id.
     */
    @Mapping(target = "id", ignore = true)
    void update(OrgParameter source, @MappingTarget OrgParameter target);
}
