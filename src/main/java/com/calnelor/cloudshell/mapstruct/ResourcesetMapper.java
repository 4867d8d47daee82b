/*
 * Copies Resourceset data in two ways: updateResourceset merges an edited Resourceset onto an
 * existing one through a MapStruct-generated body, and toResourceset builds a new Resourceset from
 * a string-keyed map, converting each known key with Jackson. INSTANCE supplies the generated
 * implementation to callers that are not injected.
 */
package com.calnelor.cloudshell.mapstruct;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calnelor.entity.Resourceset;

import io.geewit.web.utils.JsonUtils;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * IGNORE suppresses build-time reports for target properties left unmapped.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ResourcesetMapper {

    /**
     * Resolves to the class named ResourcesetMapperImpl through MapStruct's naming convention.
     */
    ResourcesetMapper INSTANCE = Mappers.getMapper(ResourcesetMapper.class);

    @Mappings({
            // resourcesetId is absent from this list, so the merge copies it from the source, null
            // included; resourceId, roleId and the creator and updater fields are never written.
            @Mapping(target = "isServicePackage", source = "isServicePackage"),
            @Mapping(target = "appId", source = "appId"),
            @Mapping(target = "resourceId", ignore = true),
            @Mapping(target = "roleId", ignore = true),
            @Mapping(target = "createrId", ignore = true),
            @Mapping(target = "createrName", ignore = true),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "updaterId", ignore = true),
            @Mapping(target = "updaterName", ignore = true),
            @Mapping(target = "updateTime", ignore = true),
    })
    void updateResourceset(Resourceset resourceset, @MappingTarget Resourceset entity);

    /**
     * mapValue must be non-null; absent or null keys leave the new object's defaults in place, and
     * keys not read here are ignored.
     */
    default Resourceset toResourceset(Map<String, Object> mapValue) {
        ObjectMapper objectMapper = JsonUtils.objectMapper();
        TypeFactory typeFactory = objectMapper.getTypeFactory();
        Resourceset resourceset = new Resourceset();
        Object resourcesetId = mapValue.get("resourcesetId");
        if (resourcesetId != null) {
            // A value such as Integer 7 or the string "7" becomes Long 7; a value that cannot be
            // converted makes convertValue throw IllegalArgumentException.
            resourceset.setResourcesetId(objectMapper.convertValue(resourcesetId, typeFactory.constructType(Long.class)));
        }
        Object resourcesetName = mapValue.get("resourcesetName");
        if (resourcesetName != null) {
            resourceset.setResourcesetName(objectMapper.convertValue(resourcesetName, typeFactory.constructType(String.class)));
        }
        Object resourcesetCode = mapValue.get("resourcesetCode");
        if (resourcesetCode != null) {
            resourceset.setResourcesetCode(objectMapper.convertValue(resourcesetCode, typeFactory.constructType(String.class)));
        }
        Object appId = mapValue.get("appId");
        if (appId != null) {
            resourceset.setAppId(objectMapper.convertValue(appId, typeFactory.constructType(Long.class)));
        }
        Object resourcesetDesc = mapValue.get("resourcesetDesc");
        if (resourcesetDesc != null) {
            resourceset.setResourcesetDesc(objectMapper.convertValue(resourcesetDesc, typeFactory.constructType(String.class)));
        }
        Object isServicePackage = mapValue.get("isServicePackage");
        if (isServicePackage != null) {
            resourceset.setIsServicePackage(objectMapper.convertValue(isServicePackage, typeFactory.constructType(Boolean.class)));
        }
        Object status = mapValue.get("status");
        if (status != null) {
            resourceset.setStatus(objectMapper.convertValue(status, typeFactory.constructType(Integer.class)));
        }
        return resourceset;
    }

}
