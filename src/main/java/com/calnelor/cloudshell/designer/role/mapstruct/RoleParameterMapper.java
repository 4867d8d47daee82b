/*
 * Builds and merges role-designer parameters. toRole turns a map keyed by Role property names into
 * a Role, converting each known value with Jackson. cloneFromSource and cloneAndMerge create new
 * RoleParameter objects whose appId, name and code come through update. cloneAndMerge also builds
 * a fresh entity, of the kind chosen by the participant type, by applying target first and source
 * second, so source values win. The abstract update and updateRole are implemented by
 * RoleParameterMapperImpl.
 */
package com.calnelor.cloudshell.designer.role.mapstruct;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calnelor.cloudshell.designer.role.graph.RoleParameter;
import com.calnelor.cloudshell.mapstruct.ResourceMapper;
import com.calnelor.cloudshell.mapstruct.ResourcesetMapper;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.enums.cloudshell.RoleParticipantType;

import io.geewit.web.utils.JsonUtils;

import java.util.Map;
import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy=ReportingPolicy.IGNORE)
public interface RoleParameterMapper {
    RoleParameterMapper INSTANCE = Mappers.getMapper(RoleParameterMapper.class);

    /**
     * Only the seven keys id, code, name, tenantId, type, roleDesc and status are read; other keys
     * are ignored, and a key that is missing or maps to null leaves that Role field at its
     * default. Each value goes through ObjectMapper.convertValue to the field's type, so an
     * Integer 42 under id becomes Long 42L; a value Jackson cannot convert makes convertValue
     * throw IllegalArgumentException.
     */
    default Role toRole(Map<String, Object> mapValue) {
        ObjectMapper objectMapper = JsonUtils.objectMapper();
        TypeFactory typeFactory = objectMapper.getTypeFactory();

        Role role = new Role();
        {
            Object value = mapValue.get("id");
            if (Objects.nonNull(value)) {
                role.setId(objectMapper.convertValue(value, typeFactory.constructType(Long.class)));
            }
        }
        {
            Object value = mapValue.get("code");
            if (Objects.nonNull(value)) {
                role.setCode(objectMapper.convertValue(value, typeFactory.constructType(String.class)));
            }
        }
        {
            Object value = mapValue.get("name");
            if (Objects.nonNull(value)) {
                role.setName(objectMapper.convertValue(value, typeFactory.constructType(String.class)));
            }
        }
        {
            Object value = mapValue.get("tenantId");
            if (Objects.nonNull(value)) {
                role.setTenantId(objectMapper.convertValue(value, typeFactory.constructType(Long.class)));
            }
        }
        {
            Object value = mapValue.get("type");
            if (Objects.nonNull(value)) {
                role.setType(objectMapper.convertValue(value, typeFactory.constructType(Integer.class)));
            }
        }
        {
            Object value = mapValue.get("roleDesc");
            if (Objects.nonNull(value)) {
                role.setRoleDesc(objectMapper.convertValue(value, typeFactory.constructType(String.class)));
            }
        }
        {
            Object value = mapValue.get("status");
            if (Objects.nonNull(value)) {
                role.setStatus(objectMapper.convertValue(value, typeFactory.constructType(Integer.class)));
            }
        }
        return role;
    }

    /**
     * The clone gets the source's id and entity and what update copies (appId, name, code).
     */
    default <T> RoleParameter<T> cloneFromSource(RoleParameter<T> source) {
        RoleParameter<T> newParameter = RoleParameter.<T>builder().id(source.getId()).entity(source.getEntity()).build();
        this.update(source, newParameter);
        return newParameter;
    }

    /**
     * Merges two parameters into a new one that keeps target's id. update copies appId, name and
     * code even when they are null, so after the second call those three fields are exactly
     * source's. A null type makes the switch throw NullPointerException, and a type with no case
     * here leaves the entity unset.
     */
    default <T> RoleParameter<T> cloneAndMerge(RoleParameter<T> source, RoleParameter<T> target, RoleParticipantType type) {
        RoleParameter<T> newParameter = RoleParameter.<T>builder()
            .id(target.getId())
            .build();
        this.update(target, newParameter);
        this.update(source, newParameter);

        switch (type) {
            // Each case casts both entities to the class matching the type, so an entity of
            // another class throws ClassCastException. If both are null the new parameter gets no
            // entity; otherwise a fresh object is filled from target, then source, leaving both
            // inputs unchanged. Example: target Role name "Admin" and source Role name null give
            // name null, because updateRole copies scalar fields without a null check.
            case ROLE:
                Role sourceRole = (Role)source.getEntity();
                Role targetRole = (Role)target.getEntity();
                if (Objects.nonNull(sourceRole) || Objects.nonNull(targetRole)) {
                    Role newRole = new Role();

                    if (Objects.nonNull(targetRole)) {
                        this.updateRole(targetRole, newRole);
                    }
                    if (Objects.nonNull(sourceRole)) {
                        this.updateRole(sourceRole, newRole);
                    }
                    newParameter.setEntity((T)newRole);
                }
                break;
            // Same merge as ROLE, using ResourcesetMapper.updateResourceset to copy the fields.
            case RESOURCE_SET:
                Resourceset sourceResourceset = (Resourceset)source.getEntity();
                Resourceset targetResourceset = (Resourceset)target.getEntity();
                if (Objects.nonNull(sourceResourceset) || Objects.nonNull(targetResourceset)) {
                    Resourceset newResourceset = new Resourceset();

                    if (Objects.nonNull(targetResourceset)) {
                        ResourcesetMapper.INSTANCE.updateResourceset(targetResourceset, newResourceset);
                    }
                    if (Objects.nonNull(sourceResourceset)) {
                        ResourcesetMapper.INSTANCE.updateResourceset(sourceResourceset, newResourceset);
                    }
                    newParameter.setEntity((T)newResourceset);
                }
                break;
            case RESOURCE_CODE:
                Resource sourceResource = (Resource)source.getEntity();
                Resource targetResource = (Resource)target.getEntity();
                if (Objects.nonNull(sourceResource) || Objects.nonNull(targetResource)) {
                    Resource newResource = new Resource();

                    if (Objects.nonNull(targetResource)) {
                        ResourceMapper.INSTANCE.updateResource(targetResource, newResource);
                    }
                    if (Objects.nonNull(sourceResource)) {
                        ResourceMapper.INSTANCE.updateResource(sourceResource, newResource);
                    }
                    newParameter.setEntity((T)newResource);
                }
                break;
        }
        return newParameter;
    }

    /**
     * id and entity are ignored so the clone methods set them themselves; the implementation
     * copies appId, name and code, and does nothing when source is null.
     */
    @Mappings({
        @Mapping(target = "id", ignore = true),
        @Mapping(target = "entity", ignore = true),
    })
    void update(RoleParameter source, @MappingTarget RoleParameter target);

    /**
     * Copies role content but not id or the creator and updater audit fields, so a merged Role
     * gets no id or audit data from either input.
     */
    @Mappings({
        @Mapping(target = "id", ignore = true),
        @Mapping(target = "tenantId", source = "tenantId"),
        @Mapping(target = "createrId", ignore = true),
        @Mapping(target = "createrName", ignore = true),
        @Mapping(target = "createTime", ignore = true),
        @Mapping(target = "updaterId", ignore = true),
        @Mapping(target = "updaterName", ignore = true),
        @Mapping(target = "updateTime", ignore = true),
    })
    void updateRole(Role source, @MappingTarget Role target);
}
