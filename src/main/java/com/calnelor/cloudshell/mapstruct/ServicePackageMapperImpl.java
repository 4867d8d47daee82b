/*
 * Implements the merge declared in ServicePackageMapper: scalar fields are copied from the source
 * package onto the target, and the resourcesets set and three relation lists are reconciled. The
 * id and audit fields are never written.
 */
package com.calnelor.cloudshell.mapstruct;

import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.TenantServiceRel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ServicePackageMapperImpl implements ServicePackageMapper {

    @Override
    public void updatePackage(ServicePackage servicePackage, ServicePackage entity) {
        // A null source leaves the target as it is; the target itself must be non-null, or the
        // first setter throws NullPointerException.
        if ( servicePackage == null ) {
            return;
        }

        // Scalar copies overwrite without a null check, so a null appId in the source clears the
        // target's appId.
        entity.setAppId( servicePackage.getAppId() );
        // An existing target set is emptied and refilled in place, keeping the same set object; a
        // null source set replaces it with null.
        if ( entity.getResourcesets() != null ) {
            Set<ResourcesetDto> set = servicePackage.getResourcesets();
            if ( set != null ) {
                entity.getResourcesets().clear();
                entity.getResourcesets().addAll( set );
            }
            else {
                entity.setResourcesets( null );
            }
        }
        else {
            Set<ResourcesetDto> set = servicePackage.getResourcesets();
            if ( set != null ) {
                // LinkedHashSet preserves the source's iteration order; the ResourcesetDto
                // elements are shared, not copied.
                entity.setResourcesets( new LinkedHashSet<ResourcesetDto>( set ) );
            }
        }
        entity.setAppName( servicePackage.getAppName() );
        entity.setServicePackageCode( servicePackage.getServicePackageCode() );
        entity.setServicePackageName( servicePackage.getServicePackageName() );
        entity.setServicePackageDesc( servicePackage.getServicePackageDesc() );
        entity.setStatus( servicePackage.getStatus() );
        // The three relation lists follow the same pattern: refill an existing list, null it when
        // the source has none, or copy into a new ArrayList when the target had none.
        if ( entity.getServiceResourcesetRels() != null ) {
            List<ServiceResourcesetRel> list = servicePackage.getServiceResourcesetRels();
            if ( list != null ) {
                entity.getServiceResourcesetRels().clear();
                entity.getServiceResourcesetRels().addAll( list );
            }
            else {
                entity.setServiceResourcesetRels( null );
            }
        }
        else {
            List<ServiceResourcesetRel> list = servicePackage.getServiceResourcesetRels();
            if ( list != null ) {
                entity.setServiceResourcesetRels( new ArrayList<ServiceResourcesetRel>( list ) );
            }
        }
        // An empty source list empties the target list rather than setting it to null.
        if ( entity.getCompanyServiceRels() != null ) {
            List<CompanyServiceRel> list1 = servicePackage.getCompanyServiceRels();
            if ( list1 != null ) {
                entity.getCompanyServiceRels().clear();
                entity.getCompanyServiceRels().addAll( list1 );
            }
            else {
                entity.setCompanyServiceRels( null );
            }
        }
        else {
            List<CompanyServiceRel> list1 = servicePackage.getCompanyServiceRels();
            if ( list1 != null ) {
                entity.setCompanyServiceRels( new ArrayList<CompanyServiceRel>( list1 ) );
            }
        }
        if ( entity.getTenantServiceRels() != null ) {
            List<TenantServiceRel> list2 = servicePackage.getTenantServiceRels();
            if ( list2 != null ) {
                entity.getTenantServiceRels().clear();
                entity.getTenantServiceRels().addAll( list2 );
            }
            else {
                entity.setTenantServiceRels( null );
            }
        }
        else {
            List<TenantServiceRel> list2 = servicePackage.getTenantServiceRels();
            if ( list2 != null ) {
                entity.setTenantServiceRels( new ArrayList<TenantServiceRel>( list2 ) );
            }
        }
        // app is assigned by reference, so source and target end up pointing to the same object.
        entity.setApp( servicePackage.getApp() );
    }
}
