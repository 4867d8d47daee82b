/*
 * Implements OrgParameterMapper.update by copying six fields from source onto target, leaving id
 * untouched; a null source changes nothing.
 */
package com.calnelor.cloudshell.designer.org.mapstruct;

import com.calnelor.cloudshell.designer.org.graph.OrgParameter;

public class OrgParameterMapperImpl implements OrgParameterMapper {

    @Override
    public void update(OrgParameter source, OrgParameter target) {
        if (source == null) {
            return;
        }

        // Each value is copied as it is, so a null in the source overwrites the target's value.
        target.setOrgType(source.getOrgType());
        target.setName(source.getName());
        target.setCode(source.getCode());
        target.setTaxNum(source.getTaxNum());
        target.setEntity(source.getEntity());
        target.setCompany(source.getCompany());
    }
}
