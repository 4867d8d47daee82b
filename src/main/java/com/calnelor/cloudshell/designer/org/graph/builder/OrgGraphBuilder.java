/*
 * Builds a LevelGraph of OrgParticipant nodes for one side, source or target, from that side's
 * active organisations. Callers set the tenant, the side and the fetch functions through the
 * fluent setters and then call toLevelGraph. It loads every org page by page, groups orgs by
 * parent id, requires exactly one root and scans from that root, attaching each org's children
 * beneath it. On the source side it first asks the target list function which tax numbers already
 * belong to orgs of other tenants. It then marks source children whose company has such a tax
 * number as CONFLICT.
 */
package com.calnelor.cloudshell.designer.org.graph.builder;

import com.calnelor.api.model.OrgModel;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.entity.OrgStruct;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.exception.ErrorCodeException;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class OrgGraphBuilder {
    private static final Logger log = LoggerFactory.getLogger(OrgGraphBuilder.class);

    private String tenantCode;
    private DataType type;
    private OrgFunction sourceOrgFunction;
    private OrgFunction targetOrgFunction;
    /**
     * Used only on the source side, to look up target orgs by tax number.
     */
    private TargetOrgFunction targetOrgListFunction;

    public static OrgGraphBuilder builder() {
        return new OrgGraphBuilder();
    }

    public OrgGraphBuilder tenantCode(final String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    public OrgGraphBuilder type(final DataType type) {
        this.type = type;
        return this;
    }

    public OrgGraphBuilder sourceOrgFunction(final OrgFunction orgFunction) {
        this.sourceOrgFunction = orgFunction;
        return this;
    }

    public OrgGraphBuilder targetOrgFunction(final OrgFunction orgFunction) {
        this.targetOrgFunction = orgFunction;
        return this;
    }

    public OrgGraphBuilder targetOrgListFunction(final TargetOrgFunction targetOrgListFunction) {
        this.targetOrgListFunction = targetOrgListFunction;
        return this;
    }

    /**
     * Shared by every builder: the page size for loading orgs and the batch size for tax-number
     * lookups.
     */
    private static int pageSize = 1000;

    private List<OrgStruct> loadAllOrgs() {
        List<OrgStruct> allOrgs = new ArrayList<>();
        OrgFunction orgFunction;
        // Any type other than SOURCE, including null, reads through targetOrgFunction.
        if (type == DataType.SOURCE) {
            orgFunction = sourceOrgFunction;
        } else {
            orgFunction = targetOrgFunction;
        }

        // Pages are ordered by orgId ascending so successive pages stay consistent; with 2,500
        // active orgs the loop fetches pages 0, 1 and 2 holding 1,000, 1,000 and 500 rows.
        Pageable pageable = PageRequest.of(0, pageSize, Sort.by(Sort.Order.asc("orgId")));

        while (true) {
            Page<OrgStruct> orgPage = orgFunction.page(
                    OrgModel.Request.Query.builder().tenantCode(this.tenantCode).status(1).build(),
                    pageable);

            // A null or empty page on the source side throws, even when earlier pages were already
            // collected; on the target side it ends the load with what was gathered so far.
            if (orgPage == null || orgPage.isEmpty()) {
                if (type == DataType.SOURCE) {
                    throw new ErrorCodeException("UCTSCS0001", "环境检查 - 不可用");
                } else {
                    return allOrgs;
                }
            }
            allOrgs.addAll(orgPage.getContent());
            pageable = orgPage.nextPageable();

            if (orgPage.hasNext()) {
                continue;
            }

            return allOrgs;
        }
    }

    public LevelGraph toLevelGraph() {
        List<OrgStruct> allOrgs = loadAllOrgs();
        // Reachable only on the target side, since an empty source load throws in loadAllOrgs.
        if (allOrgs.isEmpty()) {
            return null;
        }

        Map<String, Boolean> existCompanyMap = new HashMap<>();
        if (this.type == DataType.SOURCE) {
            // Orgs without a company or with a blank tax number are dropped, and duplicates
            // collapse in the set.
            Set<String> taxNums = allOrgs.stream()
                    .map(org -> org.getCompany() == null ? null :
                            StringUtils.isNotBlank(org.getCompany().getTaxNum()) ? org.getCompany().getTaxNum() : null)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // org-company and the binding relationships in the target environment
            if (!taxNums.isEmpty()) {
                int total = taxNums.size();
                // Tax numbers are sent in batches of pageSize; with 2,300 numbers the loop queries
                // offsets 0, 1000 and 2000 with 1,000, 1,000 and 300 numbers, and the PageImpl
                // built with total 2,300 reports no next page after the third.
                Pageable pageable = Pageable.ofSize(pageSize);
                while (true) {
                    List<String> content = taxNums.stream()
                            .skip(pageable.getOffset())
                            .limit(pageable.getPageSize())
                            .collect(Collectors.toList());
                    Page<String> page = new PageImpl<>(content, pageable, total);
                    if (!content.isEmpty()) {
                        List<OrgStruct> partOfExistCompanyOrgs = targetOrgListFunction.list(
                                OrgModel.Request.Query.builder().status(1).taxNums(content).build(),
                                Sort.unsorted());
                        partOfExistCompanyOrgs.forEach(org -> {
                            // Only target orgs of another tenant count as an existing company; the
                            // map is keyed by the org's own tax number and is read below through
                            // the child's company tax number.
                            if (!this.tenantCode.equals(org.getTenantCode())) {
                                existCompanyMap.put(org.getTaxNum(), true);
                            }
                        });
                        if (page.hasNext()) {
                            pageable = page.nextPageable();
                        }
                    }
                    if (!page.hasNext()) {
                        break;
                    }
                }
            }
        }

        // A null parent id is grouped under 0, so orgs with parent 0 and orgs with no parent both
        // count as roots.
        Map<Long, Set<OrgStruct>> parentIdChildernMap = allOrgs.stream()
                .collect(Collectors.groupingBy(
                        org -> org.getParentId() == null ? 0L : org.getParentId().longValue(),
                        Collectors.toSet()
                ));

        Set<OrgStruct> rootOrgs = parentIdChildernMap.get(0L);
        if (rootOrgs == null || rootOrgs.isEmpty()) {
            throw throwWrongEnvError("缺少根组织");
        }
        if (rootOrgs.size() > 1) {
            throw throwWrongEnvError("根组织大于1个");
        }

        // The set holds exactly one org here, so findAny returns it; the root is built without the
        // CONFLICT check that children get.
        OrgParticipant rootParticipant = rootOrgs.stream()
                .map(org -> OrgParticipant.builder()
                        .id(org.getOrgId())
                        .name(org.getOrgName())
                        .code(org.getOrgCode())
                        .orgType(org.getOrgType())
                        .dataType(type)
                        .entity(org)
                        .company(org.getCompany())
                        .build())
                .findAny().get();
        LevelGraph levelGraph = LevelGraph.Builder.anLevelGraph().build(rootParticipant);

        // Returns OVER for a null or foreign participant and CONTINUE otherwise; children are
        // looked up by the numeric identifier, which matches the parent ids used as map keys.
        levelGraph.scan(rootParticipant, ((parent, participant, inner) -> {
            if (participant == null) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            if (!(participant instanceof OrgParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }

            OrgParticipant orgParticipant = (OrgParticipant)participant;
            Long id = orgParticipant.identifier();
            Set<OrgStruct> children = parentIdChildernMap.get(id);
            if (children == null || children.isEmpty()) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            } else {
                children.forEach(child -> {
                    OrgParticipant childParticipant = OrgParticipant.builder()
                            .id(child.getOrgId())
                            .name(child.getOrgName())
                            .code(child.getOrgCode())
                            .orgType(child.getOrgType())
                            .dataType(type)
                            .entity(child)
                            .company(child.getCompany())
                            .build();
                    // A source child whose company tax number is held by another tenant's target
                    // org has its starting CREATED state replaced with CONFLICT.
                    if (this.type == DataType.SOURCE
                            && child.getCompany() != null
                            && StringUtils.isNotBlank(child.getCompany().getTaxNum())
                            && existCompanyMap.containsKey(child.getCompany().getTaxNum())
                    ) {
                        childParticipant.setMergeState(CloudShellMergeState.CONFLICT);
                    }
                    // Registers the child under the current participant in the graph.
                    inner.add(participant, childParticipant);
                });
                return LevelGraphScanConsumer.Action.CONTINUE;
            }
        }));

        return levelGraph;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * throwWrongEnvError(...); the warning is logged first, and the error code depends on the
     * side.
     */
    private ErrorCodeException throwWrongEnvError(String message) {
        String error = String.format("环境检查 - 不可用(%s)", message);
        log.warn(error);
        if (this.type == DataType.SOURCE) {
            return new ErrorCodeException("UCTSCS0001", error);
        } else {
            return new ErrorCodeException("UCTSCS0002", error);
        }
    }

    /**
     * Fetches one page of orgs for a query; loadAllOrgs treats a null or empty result as no more
     * data.
     */
    @FunctionalInterface
    public static interface OrgFunction {
        Page<OrgStruct> page(final OrgModel.Request.Query query, final Pageable pageable);
    }

    @FunctionalInterface
    public interface TargetOrgFunction {
        List<OrgStruct> list(final OrgModel.Request.Query query, final Sort sort);
    }
}
