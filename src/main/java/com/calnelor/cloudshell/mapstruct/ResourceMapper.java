/*
 * Copies Resource data in two ways: updateResource merges an edited Resource onto an existing one,
 * and toResource builds a new Resource from a loosely typed string-keyed map. MapStruct generates
 * the body of updateResource at build time, and INSTANCE gives callers that are not injected a
 * ready implementation. The default method converts each known key with Jackson, so numeric
 * strings and other JSON-compatible values become typed properties.
 */
package com.calnelor.cloudshell.mapstruct;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calnelor.entity.Resource;

import io.geewit.web.utils.JsonUtils;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * With the IGNORE policy, target properties that have neither a matching source nor an explicit
 * mapping are skipped silently instead of producing a build-time report.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ResourceMapper {

    /**
     * Mappers.getMapper loads the generated class named after this interface with an Impl suffix,
     * so that class must stay on the classpath.
     */
    ResourceMapper INSTANCE = Mappers.getMapper(ResourceMapper.class);

    @Mappings({
            // Ignored targets are never written, so a merge keeps the entity's own id, parent link
            // and creator or updater audit fields even when the incoming Resource carries other
            // values.
            @Mapping(target = "resourceId", ignore = true),
            @Mapping(target = "appId", source = "appId"),
            @Mapping(target = "resourceType", source = "resourceType"),
            @Mapping(target = "isServicePackage", source = "isServicePackage"),
            @Mapping(target = "resourcePlatform", source = "resourcePlatform"),
            @Mapping(target = "parentId", ignore = true),
            @Mapping(target = "createrId", ignore = true),
            @Mapping(target = "createrName", ignore = true),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "updaterId", ignore = true),
            @Mapping(target = "updaterName", ignore = true),
            @Mapping(target = "updateTime", ignore = true),
    })
    void updateResource(Resource resource, @MappingTarget Resource entity);

    /**
     * mapValue must not be null, or the first get throws NullPointerException; unlike
     * updateResource, this method does set resourceId and parentId when they are present.
     */
    default Resource toResource(Map<String, Object> mapValue) {
        ObjectMapper objectMapper = JsonUtils.objectMapper();
        TypeFactory typeFactory = objectMapper.getTypeFactory();
        Resource resource = new Resource();
        // A missing key and a key mapped to null are treated alike: the property keeps whatever
        // default a new Resource has.
        Object resourceId = mapValue.get("resourceId");
        if (resourceId != null) {
            // convertValue coerces compatible input, so an Integer 42 or the string "42" becomes
            // Long 42, and it throws IllegalArgumentException when it cannot convert, for example
            // "abc".
            resource.setResourceId(objectMapper.convertValue(resourceId, typeFactory.constructType(Long.class)));
        }
        Object resourceName = mapValue.get("resourceName");
        if (resourceName != null) {
            resource.setResourceName(objectMapper.convertValue(resourceName, typeFactory.constructType(String.class)));
        }
        Object resourceCode = mapValue.get("resourceCode");
        if (resourceCode != null) {
            resource.setResourceCode(objectMapper.convertValue(resourceCode, typeFactory.constructType(String.class)));
        }
        Object appId = mapValue.get("appId");
        if (appId != null) {
            resource.setAppId(objectMapper.convertValue(appId, typeFactory.constructType(Long.class)));
        }
        Object parentId = mapValue.get("parentId");
        if (parentId != null) {
            resource.setParentId(objectMapper.convertValue(parentId, typeFactory.constructType(Long.class)));
        }
        Object resourcePlatform = mapValue.get("resourcePlatform");
        if (resourcePlatform != null) {
            resource.setResourcePlatform(objectMapper.convertValue(resourcePlatform, typeFactory.constructType(Integer.class)));
        }
        Object resourceType = mapValue.get("resourceType");
        if (resourceType != null) {
            resource.setResourceType(objectMapper.convertValue(resourceType, typeFactory.constructType(Integer.class)));
        }
        Object isServicePackage = mapValue.get("isServicePackage");
        if (isServicePackage != null) {
            resource.setIsServicePackage(objectMapper.convertValue(isServicePackage, typeFactory.constructType(Boolean.class)));
        }
        Object status = mapValue.get("status");
        if (status != null) {
            resource.setStatus(objectMapper.convertValue(status, typeFactory.constructType(Integer.class)));
        }
        // Keys other than the nine read above, such as audit fields or nested relations, are
        // ignored.
        return resource;
    }

}
