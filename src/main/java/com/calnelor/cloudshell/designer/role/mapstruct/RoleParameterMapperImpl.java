/*
 * Implements RoleParameterMapper's two abstract methods. update copies appId, name and code onto
 * an existing parameter. updateRole copies Role properties: scalars by plain assignment,
 * collections either by refilling the target's existing collection in place or by copying the
 * source's into a new one. Both return without change when source is null, and a null target
 * throws NullPointerException on the first setter.
 */
package com.calnelor.cloudshell.designer.role.mapstruct;

import com.calnelor.cloudshell.designer.role.graph.RoleParameter;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.tenant.security.core.domain.Tag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RoleParameterMapperImpl implements RoleParameterMapper {

    @Override
    public void update(RoleParameter source, RoleParameter target) {
        // Returning early keeps every target field as it was, unlike a null field on a non-null
        // source, which overwrites.
        if ( source == null ) {
            return;
        }

        // Values are copied even when null, so a null name on source clears the target's name.
        target.setAppId( source.getAppId() );
        target.setName( source.getName() );
        target.setCode( source.getCode() );
    }

    @Override
    public void updateRole(Role source, Role target) {
        if ( source == null ) {
            return;
        }

        // Scalar properties are assigned unconditionally, so a null type or status on source
        // overwrites the target's value; contrast toRole, which skips nulls.
        target.setTenantId( source.getTenantId() );
        target.setType( source.getType() );
        target.setCode( source.getCode() );
        target.setName( source.getName() );
        target.setRoleDesc( source.getRoleDesc() );
        target.setStatus( source.getStatus() );
        // Collection rule used for every collection below: if target already has a collection, it
        // is cleared and refilled with source's elements, so anyone holding that collection sees
        // the new contents; if source's is null, the target's is set to null instead; if target
        // has none, a copy is made, so target never shares source's collection. Example: target
        // tags {a} and source tags {b, c} leave the same target set holding {b, c}; target tags
        // null and source {b} give a new LinkedHashSet {b}.
        if ( target.getTags() != null ) {
            Set<Tag> set = source.getTags();
            if ( set != null ) {
                target.getTags().clear();
                target.getTags().addAll( set );
            }
            else {
                // A null source collection replaces the target's reference with null rather than
                // emptying it, so the old collection object keeps its elements.
                target.setTags( null );
            }
        }
        else {
            Set<Tag> set = source.getTags();
            if ( set != null ) {
                // LinkedHashSet keeps the iteration order of the source set.
                target.setTags( new LinkedHashSet<Tag>( set ) );
            }
        }
        if ( target.getTenantIds() != null ) {
            Set<Long> set1 = source.getTenantIds();
            if ( set1 != null ) {
                target.getTenantIds().clear();
                target.getTenantIds().addAll( set1 );
            }
            else {
                target.setTenantIds( null );
            }
        }
        else {
            Set<Long> set1 = source.getTenantIds();
            if ( set1 != null ) {
                target.setTenantIds( new LinkedHashSet<Long>( set1 ) );
            }
        }
        // resourcesetIds, resourcesets and resources follow the same set rule as tags.
        if ( target.getResourcesetIds() != null ) {
            Set<Long> set2 = source.getResourcesetIds();
            if ( set2 != null ) {
                target.getResourcesetIds().clear();
                target.getResourcesetIds().addAll( set2 );
            }
            else {
                target.setResourcesetIds( null );
            }
        }
        else {
            Set<Long> set2 = source.getResourcesetIds();
            if ( set2 != null ) {
                target.setResourcesetIds( new LinkedHashSet<Long>( set2 ) );
            }
        }
        // Only the set is copied; the ResourcesetDto elements are the same objects in source and
        // target.
        if ( target.getResourcesets() != null ) {
            Set<ResourcesetDto> set3 = source.getResourcesets();
            if ( set3 != null ) {
                target.getResourcesets().clear();
                target.getResourcesets().addAll( set3 );
            }
            else {
                target.setResourcesets( null );
            }
        }
        else {
            Set<ResourcesetDto> set3 = source.getResourcesets();
            if ( set3 != null ) {
                target.setResourcesets( new LinkedHashSet<ResourcesetDto>( set3 ) );
            }
        }
        if ( target.getResources() != null ) {
            Set<ResourceDto> set4 = source.getResources();
            if ( set4 != null ) {
                target.getResources().clear();
                target.getResources().addAll( set4 );
            }
            else {
                target.setResources( null );
            }
        }
        else {
            Set<ResourceDto> set4 = source.getResources();
            if ( set4 != null ) {
                target.setResources( new LinkedHashSet<ResourceDto>( set4 ) );
            }
        }
        target.setUserCnt( source.getUserCnt() );
        target.setDefaultBindUser( source.getDefaultBindUser() );
        // List properties follow the same rule but copy into an ArrayList, which keeps element
        // order and duplicates.
        if ( target.getRoleResourcesetRels() != null ) {
            List<RoleResourcesetRel> list = source.getRoleResourcesetRels();
            if ( list != null ) {
                target.getRoleResourcesetRels().clear();
                target.getRoleResourcesetRels().addAll( list );
            }
            else {
                target.setRoleResourcesetRels( null );
            }
        }
        else {
            List<RoleResourcesetRel> list = source.getRoleResourcesetRels();
            if ( list != null ) {
                target.setRoleResourcesetRels( new ArrayList<RoleResourcesetRel>( list ) );
            }
        }
        // roleUserRels, roleServicePackages and roleOrgRels repeat the list rule for their
        // relation entities.
        if ( target.getRoleUserRels() != null ) {
            List<RoleUserRel> list1 = source.getRoleUserRels();
            if ( list1 != null ) {
                target.getRoleUserRels().clear();
                target.getRoleUserRels().addAll( list1 );
            }
            else {
                target.setRoleUserRels( null );
            }
        }
        else {
            List<RoleUserRel> list1 = source.getRoleUserRels();
            if ( list1 != null ) {
                target.setRoleUserRels( new ArrayList<RoleUserRel>( list1 ) );
            }
        }
        if ( target.getRoleServicePackages() != null ) {
            List<RoleServicePackage> list2 = source.getRoleServicePackages();
            if ( list2 != null ) {
                target.getRoleServicePackages().clear();
                target.getRoleServicePackages().addAll( list2 );
            }
            else {
                target.setRoleServicePackages( null );
            }
        }
        else {
            List<RoleServicePackage> list2 = source.getRoleServicePackages();
            if ( list2 != null ) {
                target.setRoleServicePackages( new ArrayList<RoleServicePackage>( list2 ) );
            }
        }
        if ( target.getRoleOrgRels() != null ) {
            List<RoleOrgRel> list3 = source.getRoleOrgRels();
            if ( list3 != null ) {
                target.getRoleOrgRels().clear();
                target.getRoleOrgRels().addAll( list3 );
            }
            else {
                target.setRoleOrgRels( null );
            }
        }
        else {
            List<RoleOrgRel> list3 = source.getRoleOrgRels();
            if ( list3 != null ) {
                target.setRoleOrgRels( new ArrayList<RoleOrgRel>( list3 ) );
            }
        }
        // appName and servicePackageName are plain values, while servicePackageNames and
        // servicePackages below are lists handled by the list rule.
        target.setAppName( source.getAppName() );
        target.setServicePackageName( source.getServicePackageName() );
        if ( target.getServicePackageNames() != null ) {
            List<String> list4 = source.getServicePackageNames();
            if ( list4 != null ) {
                target.getServicePackageNames().clear();
                target.getServicePackageNames().addAll( list4 );
            }
            else {
                target.setServicePackageNames( null );
            }
        }
        else {
            List<String> list4 = source.getServicePackageNames();
            if ( list4 != null ) {
                target.setServicePackageNames( new ArrayList<String>( list4 ) );
            }
        }
        if ( target.getServicePackages() != null ) {
            List<ServicePackage> list5 = source.getServicePackages();
            if ( list5 != null ) {
                target.getServicePackages().clear();
                target.getServicePackages().addAll( list5 );
            }
            else {
                target.setServicePackages( null );
            }
        }
        else {
            List<ServicePackage> list5 = source.getServicePackages();
            if ( list5 != null ) {
                target.setServicePackages( new ArrayList<ServicePackage>( list5 ) );
            }
        }
        // user, tenant and bindDate are assigned by reference, so target and source end up
        // pointing at the same objects for these.
        target.setUser( source.getUser() );
        target.setTenant( source.getTenant() );
        target.setBindDate( source.getBindDate() );
    }
}
