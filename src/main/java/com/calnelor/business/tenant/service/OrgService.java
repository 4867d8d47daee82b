/*
 * Reads org structures through OrgStructDao with the filters of OrgStructDao.byQuery, either as a
 * page or as a whole list. Both public methods apply orgId as the default order. Each runs
 * fillRelated on the fetched entities, which sets company, taxNum and tenantCode in place. Those
 * values come from two batch lookups, companies by id and tenants by id, so the cost is one query
 * per table whatever the number of orgs.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 本地组织查询. Every org returned carries its company, its company's tax number and its tenant's
 * code.
 */
@Service
public class OrgService {

    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;

    public OrgService(OrgStructDao orgStructDao, CompanyDao companyDao, TenantDao tenantDao) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
    }

    /**
     * Filters as {@link OrgStructDao#byQuery}. An unsorted page is ordered by orgId.
     */
    public Page<OrgStruct> page(OrgModel.Request.Query query, Pageable pageable) {
        // Only a paged, unsorted request is rebuilt with orgId order; an unpaged one is passed on
        // unchanged and so has no order imposed.
        if (pageable.isPaged() && pageable.getSort().isUnsorted()) {
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by("orgId"));
        }
        Page<OrgStruct> page = orgStructDao.findAll(OrgStructDao.byQuery(query), pageable);
        // Filling after the fetch limits the lookups to the orgs on this page; the same Page
        // object is returned with its entities changed.
        fillRelated(page.getContent());
        return page;
    }

    /**
     * Filters as {@link OrgStructDao#byQuery}. Unsorted means ordered by orgId.
     */
    public List<OrgStruct> list(OrgModel.Request.Query query, Sort sort) {
        // Unlike page, list always falls back to orgId order when no sort is given.
        List<OrgStruct> orgs = orgStructDao.findAll(OrgStructDao.byQuery(query), sort.isSorted() ? sort : Sort.by("orgId"));
        fillRelated(orgs);
        return orgs;
    }

    private void fillRelated(List<OrgStruct> orgs) {
        // Null ids are dropped and the set removes repeats: ten orgs spread over two companies
        // give findAllById two ids. An empty org list gives empty sets, and the loop below does
        // nothing.
        Set<Long> companyIds = orgs.stream().map(OrgStruct::getCompanyId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Company> companies = companyDao.findAllById(companyIds).stream()
                .collect(Collectors.toMap(Company::getCompanyId, Function.identity()));
        Set<Long> tenantIds = orgs.stream().map(OrgStruct::getTenantId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, String> tenantCodes = tenantDao.findAllById(tenantIds).stream()
                .collect(Collectors.toMap(Tenant::getTenantId, Tenant::getTenantCode));
        for (OrgStruct org : orgs) {
            // An org with no company id, or with an id that has no company row, gets a null
            // company and a null taxNum.
            Company company = org.getCompanyId() == null ? null : companies.get(org.getCompanyId());
            org.setCompany(company);
            org.setTaxNum(company == null ? null : company.getTaxNum());
            // An org whose tenant id is null or has no tenant row gets a null tenantCode.
            org.setTenantCode(org.getTenantId() == null ? null : tenantCodes.get(org.getTenantId()));
        }
    }
}
