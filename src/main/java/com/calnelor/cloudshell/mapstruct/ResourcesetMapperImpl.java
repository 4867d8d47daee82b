/*
 * Implements the merge declared in ResourcesetMapper, copying scalar properties from the source
 * onto the target and reconciling six collections: three relation lists, the resources set, and
 * the resourceIds and resourceCodes lists. Each collection follows one rule: refill the target's
 * existing collection in place, set it to null when the source has none, or create a fresh copy
 * when the target had none. Elements are shared between source and target and never deep-copied.
 */
package com.calnelor.cloudshell.mapstruct;

import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResourcesetMapperImpl implements ResourcesetMapper {

    @Override
    public void updateResourceset(Resourceset resourceset, Resourceset entity) {
        // A null source means no change; the target is assumed non-null, and a null one throws
        // NullPointerException at the first setter.
        if ( resourceset == null ) {
            return;
        }

        entity.setIsServicePackage( resourceset.getIsServicePackage() );
        entity.setAppId( resourceset.getAppId() );
        // The id is overwritten too, so merging a Resourceset whose id is null clears the target's
        // id.
        entity.setResourcesetId( resourceset.getResourcesetId() );
        entity.setAppName( resourceset.getAppName() );
        entity.setResourcesetCode( resourceset.getResourcesetCode() );
        entity.setResourcesetName( resourceset.getResourcesetName() );
        entity.setResourcesetDesc( resourceset.getResourcesetDesc() );
        entity.setStatus( resourceset.getStatus() );
        // Refilling in place keeps the target's list object, so code holding that reference sees
        // the new contents.
        if ( entity.getRoleResourcesetRels() != null ) {
            List<RoleResourcesetRel> list = resourceset.getRoleResourcesetRels();
            if ( list != null ) {
                entity.getRoleResourcesetRels().clear();
                entity.getRoleResourcesetRels().addAll( list );
            }
            else {
                // A null source list removes the target list entirely instead of emptying it, so
                // later readers of this property must handle null.
                entity.setRoleResourcesetRels( null );
            }
        }
        else {
            List<RoleResourcesetRel> list = resourceset.getRoleResourcesetRels();
            if ( list != null ) {
                // Copying into a new ArrayList detaches the entity from later changes to the
                // source list.
                entity.setRoleResourcesetRels( new ArrayList<RoleResourcesetRel>( list ) );
            }
        }
        if ( entity.getResourcesetResourceRels() != null ) {
            List<ResourcesetResourceRel> list1 = resourceset.getResourcesetResourceRels();
            if ( list1 != null ) {
                entity.getResourcesetResourceRels().clear();
                entity.getResourcesetResourceRels().addAll( list1 );
            }
            else {
                entity.setResourcesetResourceRels( null );
            }
        }
        else {
            List<ResourcesetResourceRel> list1 = resourceset.getResourcesetResourceRels();
            if ( list1 != null ) {
                entity.setResourcesetResourceRels( new ArrayList<ResourcesetResourceRel>( list1 ) );
            }
        }
        if ( entity.getServiceResourcesetRels() != null ) {
            List<ServiceResourcesetRel> list2 = resourceset.getServiceResourcesetRels();
            if ( list2 != null ) {
                entity.getServiceResourcesetRels().clear();
                entity.getServiceResourcesetRels().addAll( list2 );
            }
            else {
                entity.setServiceResourcesetRels( null );
            }
        }
        else {
            List<ServiceResourcesetRel> list2 = resourceset.getServiceResourcesetRels();
            if ( list2 != null ) {
                entity.setServiceResourcesetRels( new ArrayList<ServiceResourcesetRel>( list2 ) );
            }
        }
        if ( entity.getResources() != null ) {
            Set<Resource> set = resourceset.getResources();
            if ( set != null ) {
                entity.getResources().clear();
                entity.getResources().addAll( set );
            }
            else {
                entity.setResources( null );
            }
        }
        else {
            Set<Resource> set = resourceset.getResources();
            if ( set != null ) {
                // For a new target, LinkedHashSet keeps the iteration order of the source set.
                entity.setResources( new LinkedHashSet<Resource>( set ) );
            }
        }
        // app, packageId, relatedRoleId and resourceCode are plain copies, so nulls in the source
        // overwrite the target.
        entity.setApp( resourceset.getApp() );
        entity.setPackageId( resourceset.getPackageId() );
        entity.setRelatedRoleId( resourceset.getRelatedRoleId() );
        entity.setResourceCode( resourceset.getResourceCode() );
        // resourceIds and resourceCodes get the same in-place, null or copy treatment; an empty
        // source list leaves an empty target list, not null.
        if ( entity.getResourceIds() != null ) {
            List<Long> list3 = resourceset.getResourceIds();
            if ( list3 != null ) {
                entity.getResourceIds().clear();
                entity.getResourceIds().addAll( list3 );
            }
            else {
                entity.setResourceIds( null );
            }
        }
        else {
            List<Long> list3 = resourceset.getResourceIds();
            if ( list3 != null ) {
                entity.setResourceIds( new ArrayList<Long>( list3 ) );
            }
        }
        if ( entity.getResourceCodes() != null ) {
            List<String> list4 = resourceset.getResourceCodes();
            if ( list4 != null ) {
                entity.getResourceCodes().clear();
                entity.getResourceCodes().addAll( list4 );
            }
            else {
                entity.setResourceCodes( null );
            }
        }
        else {
            List<String> list4 = resourceset.getResourceCodes();
            if ( list4 != null ) {
                entity.setResourceCodes( new ArrayList<String>( list4 ) );
            }
        }
    }
}
