/*
 * Copies and merges FunctionParameter values. update copies the plain fields (appId, name, code),
 * while the default methods set id and entity themselves. cloneFromSource makes a shallow copy of
 * one parameter. cloneAndMerge takes the id from the target and lays the source's plain fields
 * over the target's. It then builds a fresh entity whose class the participant type picks, filled
 * first from the target's entity and then from the source's.
 */
package com.calnelor.cloudshell.designer.function.mapstruct;

import com.calnelor.cloudshell.designer.function.graph.FunctionParameter;
import com.calnelor.cloudshell.mapstruct.ResourceMapper;
import com.calnelor.cloudshell.mapstruct.ResourcesetMapper;
import com.calnelor.cloudshell.mapstruct.ServicePackageMapper;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.enums.cloudshell.FunctionParticipantType;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface FunctionParameterMapper {

    FunctionParameterMapper INSTANCE = Mappers.getMapper(FunctionParameterMapper.class);

    /**
     * The copy gets the source's id and entity, and what update copies: appId, name and code.
     */
    default <T> FunctionParameter<T> cloneFromSource(final FunctionParameter<T> source) {
        // The builder stores the source's entity reference, so the copy and the source share one
        // entity object.
        FunctionParameter<T> newParameter = FunctionParameter.<T>builder().id(source.getId()).entity(source.getEntity()).build();
        update(source, newParameter);
        return newParameter;
    }

    default <T> FunctionParameter<T> cloneAndMerge(final FunctionParameter<T> source,
                                                   final FunctionParameter<T> target,
                                                   final FunctionParticipantType participantType) {
        // The id comes from the target only, and the merged parameter has no entity until the
        // switch sets one.
        FunctionParameter<T> newParameter = FunctionParameter.<T>builder().id(target.getId()).build();
        // Target first, then source, so the later update wins: with target name "a" and source
        // name "b" the result has "b". Because update copies each field as is, a null in the
        // source also replaces the target's value.
        update(target, newParameter);
        update(source, newParameter);

        // A null participantType throws NullPointerException here, as any switch on an enum does.
        switch (participantType) {
            case SERVICE_PACKAGE:
                // The casts assume the entities match the participant type; an entity of another
                // class fails with ClassCastException.
                ServicePackage sourceEntity = (ServicePackage) source.getEntity();
                ServicePackage targetEntity = (ServicePackage) target.getEntity();
                // With no entity on either side, the merged parameter keeps a null entity rather
                // than an empty package.
                if (sourceEntity == null && targetEntity == null) {
                    break;
                }

                // A new object receives both mappings, so neither input entity is the merge
                // target; the source's mapping runs last, so what it writes takes precedence.
                ServicePackage newPackage = new ServicePackage();
                if (targetEntity != null) {
                    ServicePackageMapper.INSTANCE.updatePackage(targetEntity, newPackage);
                }
                if (sourceEntity != null) {
                    ServicePackageMapper.INSTANCE.updatePackage(sourceEntity, newPackage);
                }

                newParameter.setEntity((T) newPackage);
                break;

            case RESOURCE_SET:
                Resourceset sourceResourceset = (Resourceset) source.getEntity();
                Resourceset targetResourceset = (Resourceset) target.getEntity();
                if (sourceResourceset == null && targetResourceset == null) {
                    break;
                }

                Resourceset newResourceset = new Resourceset();
                if (targetResourceset != null) {
                    ResourcesetMapper.INSTANCE.updateResourceset(targetResourceset, newResourceset);
                }
                if (sourceResourceset != null) {
                    ResourcesetMapper.INSTANCE.updateResourceset(sourceResourceset, newResourceset);
                }

                newParameter.setEntity((T) newResourceset);
                break;

            case RESOURCE_CODE:
                Resource sourceResource = (Resource) source.getEntity();
                Resource targetResource = (Resource) target.getEntity();
                if (sourceResource == null && targetResource == null) {
                    break;
                }

                Resource newResource = new Resource();
                if (targetResource != null) {
                    ResourceMapper.INSTANCE.updateResource(targetResource, newResource);
                }
                if (sourceResource != null) {
                    ResourceMapper.INSTANCE.updateResource(sourceResource, newResource);
                }

                newParameter.setEntity((T) newResource);
                break;

            // Other participant types get no entity at all.
            default:
                break;
        }

        return newParameter;
    }

    /**
     * Ignoring id and entity keeps update to the plain fields and leaves identity and entity
     * merging to the default methods above.
     */
    @Mappings(value = {
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "entity", ignore = true)
    })
    void update(final FunctionParameter source, @MappingTarget final FunctionParameter target);


}
