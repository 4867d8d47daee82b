/*
 * Implements the merge declared in ResourceMapper: scalar properties are copied from the source
 * Resource onto the target, nulls included, and three relation lists are reconciled. Properties
 * the interface ignores, such as resourceId, parentId and the audit fields, are never touched.
 */
package com.calnelor.cloudshell.mapstruct;

import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourcesetResourceRel;

import java.util.ArrayList;
import java.util.List;

public class ResourceMapperImpl implements ResourceMapper {

    @Override
    public void updateResource(Resource resource, Resource entity) {
        // A null source leaves the target unchanged; the target is not checked, and a null one
        // fails with NullPointerException at the first setter.
        if ( resource == null ) {
            return;
        }

        // These plain copies overwrite unconditionally, so a null in the source clears the target
        // value.
        entity.setAppId( resource.getAppId() );
        entity.setResourceType( resource.getResourceType() );
        entity.setIsServicePackage( resource.getIsServicePackage() );
        entity.setResourcePlatform( resource.getResourcePlatform() );
        entity.setAppName( resource.getAppName() );
        entity.setResourceCode( resource.getResourceCode() );
        entity.setResourceName( resource.getResourceName() );
        entity.setParentName( resource.getParentName() );
        entity.setStatus( resource.getStatus() );
        entity.setApp( resource.getApp() );
        // When the target already holds a list, its contents are replaced in place and the same
        // list object is kept; an empty source list empties it, and a null source list replaces it
        // with null.
        if ( entity.getResourcesetResourceRels() != null ) {
            List<ResourcesetResourceRel> list = resource.getResourcesetResourceRels();
            if ( list != null ) {
                entity.getResourcesetResourceRels().clear();
                entity.getResourcesetResourceRels().addAll( list );
            }
            else {
                entity.setResourcesetResourceRels( null );
            }
        }
        else {
            List<ResourcesetResourceRel> list = resource.getResourcesetResourceRels();
            if ( list != null ) {
                // With no target list, a new ArrayList copy is made, so later changes to the
                // source list do not reach the entity; the elements themselves are shared, not
                // copied.
                entity.setResourcesetResourceRels( new ArrayList<ResourcesetResourceRel>( list ) );
            }
        }
        if ( entity.getResourceApiRels() != null ) {
            List<ResourceApiRel> list1 = resource.getResourceApiRels();
            if ( list1 != null ) {
                entity.getResourceApiRels().clear();
                entity.getResourceApiRels().addAll( list1 );
            }
            else {
                entity.setResourceApiRels( null );
            }
        }
        else {
            List<ResourceApiRel> list1 = resource.getResourceApiRels();
            if ( list1 != null ) {
                entity.setResourceApiRels( new ArrayList<ResourceApiRel>( list1 ) );
            }
        }
        // Children follow the same shallow rule: the child Resource objects are not merged
        // recursively.
        if ( entity.getChildren() != null ) {
            List<Resource> list2 = resource.getChildren();
            if ( list2 != null ) {
                entity.getChildren().clear();
                entity.getChildren().addAll( list2 );
            }
            else {
                entity.setChildren( null );
            }
        }
        else {
            List<Resource> list2 = resource.getChildren();
            if ( list2 != null ) {
                entity.setChildren( new ArrayList<Resource>( list2 ) );
            }
        }
        entity.setResourcesetId( resource.getResourcesetId() );
    }
}
