/*
 * Copies ServicePackage data in two ways: updatePackage merges an edited package onto an existing
 * one through a MapStruct-generated body, and toServicePackage builds a new package from a
 * string-keyed map, converting each of six known keys with Jackson.
 */
package com.calnelor.cloudshell.mapstruct;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calnelor.entity.ServicePackage;

import io.geewit.web.utils.JsonUtils;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * IGNORE keeps unmapped target properties from raising build-time reports.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ServicePackageMapper {

    /**
     * MapStruct resolves this to ServicePackageMapperImpl through its naming convention.
     */
    ServicePackageMapper INSTANCE = Mappers.getMapper(ServicePackageMapper.class);

    @Mappings({
            // The id and audit fields are excluded, so a merge keeps the target's servicePackageId
            // and creator or updater data whatever the source holds.
            @Mapping(target = "servicePackageId", ignore = true),
            @Mapping(target = "appId", source = "appId"),
            @Mapping(target = "createrId", ignore = true),
            @Mapping(target = "createrName", ignore = true),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "updaterId", ignore = true),
            @Mapping(target = "updaterName", ignore = true),
            @Mapping(target = "updateTime", ignore = true),
    })
    void updatePackage(ServicePackage servicePackage, @MappingTarget ServicePackage entity);

    /**
     * mapValue must be non-null; absent or null keys keep the defaults of a fresh ServicePackage,
     * and keys other than the six read here are ignored.
     */
    default ServicePackage toServicePackage(Map<String, Object> mapValue) {
        ObjectMapper objectMapper = JsonUtils.objectMapper();
        TypeFactory typeFactory = objectMapper.getTypeFactory();
        ServicePackage servicePackage = new ServicePackage();
        Object servicePackageId = mapValue.get("servicePackageId");
        if (servicePackageId != null) {
            // Accepts any value Jackson can coerce, so Integer 3 or "3" gives Long 3; otherwise
            // convertValue throws IllegalArgumentException.
            servicePackage.setServicePackageId(objectMapper.convertValue(servicePackageId, typeFactory.constructType(Long.class)));
        }
        Object servicePackageName = mapValue.get("servicePackageName");
        if (servicePackageName != null) {
            servicePackage.setServicePackageName(objectMapper.convertValue(servicePackageName, typeFactory.constructType(String.class)));
        }
        Object servicePackageCode = mapValue.get("servicePackageCode");
        if (servicePackageCode != null) {
            servicePackage.setServicePackageCode(objectMapper.convertValue(servicePackageCode, typeFactory.constructType(String.class)));
        }
        Object appId = mapValue.get("appId");
        if (appId != null) {
            servicePackage.setAppId(objectMapper.convertValue(appId, typeFactory.constructType(Long.class)));
        }
        Object servicePackageDesc = mapValue.get("servicePackageDesc");
        if (servicePackageDesc != null) {
            servicePackage.setServicePackageDesc(objectMapper.convertValue(servicePackageDesc, typeFactory.constructType(String.class)));
        }
        Object status = mapValue.get("status");
        if (status != null) {
            // status becomes an Integer in the same way, so "1" yields 1.
            servicePackage.setStatus(objectMapper.convertValue(status, typeFactory.constructType(Integer.class)));
        }
        return servicePackage;
    }
}
