/*
 * Designs, adjusts and plans the organisation part of a cloud shell task. doDesign builds a source
 * graph for the source tenant and a target graph for the target tenant, merges them through
 * OrgDesignScheme and saves the merged graph as JSON in a design scheme record. parse turns
 * adjustment JSON into an OrgDesignSchemeAdjustment, and doAdjust applies it by rewriting the
 * stored graph. doGenerateExecutionPlan reads the stored graph back, collects the organisations
 * and companies to write, and records them as task operations. A scheme saved by doDesign must
 * therefore exist before adjusting or planning.
 */
package com.calnelor.cloudshell.designer.org;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.org.OrgApi;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.cloudshell.designer.AbstractTaskDesigner;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.TaskTenant;
import com.calnelor.cloudshell.designer.org.graph.OrgParameter;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.graph.builder.OrgGraphBuilder;
import com.calnelor.cloudshell.designer.org.pojo.OrgAdjustment;
import com.calnelor.cloudshell.designer.org.utils.AdjustUtils;
import com.calnelor.cloudshell.designer.utils.OperationUtils;
import com.calnelor.cloudshell.operation.serialization.CompanyTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.OrgStructTaskOperationDataSerialization;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.jooq.tables.pojos.CloudshellTaskDesignSchemes;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;
import com.calnelor.utils.polymerizer.Polymerizer;
import com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory;
import com.calnelor.utils.progress.Progress;

import io.geewit.core.utils.enums.EnumUtils;
import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import io.geewit.web.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Slf4j
public class OrgTaskDesigner extends AbstractTaskDesigner {
    /**
     * Threshold handed to the quantity-threshold polymerizer strategy when operations are built.
     */
    private final int polymerizerSize = 1000;
    private final TransactionTemplate transactionTemplate;

    private final TaskOperationRepository operationRepository;
    private final OrgGraphBuilder.OrgFunction sourceOrgFunction;
    private final OrgGraphBuilder.OrgFunction targetOrgFunction;
    private final OrgGraphBuilder.TargetOrgFunction targetOrgListFunction;

    private static final OrgStructTaskOperationDataSerialization orgStructTaskOperationDataSerialization =
            new OrgStructTaskOperationDataSerialization();
    private static final CompanyTaskOperationDataSerialization companyTaskOperationDataSerialization =
            new CompanyTaskOperationDataSerialization();

    public OrgTaskDesigner(
            TransactionTemplate transactionTemplate,
            @Qualifier("cloudShellOrgApi") OrgApi orgApi,
            OrgService orgService,
            TaskOperationRepository operationRepository
    ) {
        this.transactionTemplate = transactionTemplate;
        // Source organisations are paged through the remote OrgApi. A null response or null result
        // becomes an empty page instead of an error.
        this.sourceOrgFunction = (query, pageable) -> {
            // Each call overwrites the query's attributes with root and company before paging.
            query.setAttributes(Stream.of("root", "company").collect(Collectors.toSet()));
            ResponseEntity<Page<OrgStruct>> responseEntity =
                    orgApi.page(query, pageable);
            if (responseEntity == null || responseEntity.getResult() == null) {
                return Page.empty();
            }
            return responseEntity.getResult();
        };
        // Target organisations come from the local OrgService and are paged with the same two
        // attributes.
        this.targetOrgFunction = (query, pageable) -> {
            query.setAttributes(Stream.of("root", "company").collect(Collectors.toSet()));
            return orgService.page(query, pageable);
        };
        // Target-side list lookups request only the tenantCode attribute.
        this.targetOrgListFunction = (query, sort) -> {
            query.setAttributes(Stream.of("tenantCode").collect(Collectors.toSet()));
            return orgService.list(query, sort);
        };
        this.operationRepository = operationRepository;
    }

    @Override
    public DesignSchemeType support() {
        return DesignSchemeType.ORG_SCHEME;
    }

    /**
     * The source graph builder also receives both target functions, while the target graph built
     * in doDesign receives only those two.
     */
    private LevelGraph loadSourceLevelGraph(String sourceTenantCode) {
        return OrgGraphBuilder.builder()
                .type(DataType.SOURCE)
                .tenantCode(sourceTenantCode)
                .sourceOrgFunction(sourceOrgFunction)
                .targetOrgFunction(targetOrgFunction)
                .targetOrgListFunction(targetOrgListFunction)
                .toLevelGraph();
    }

    @Override
    protected void doDesign(CloudshellTask task, Progress<DesignScheme<?>> progress) {
        TaskTenant tenant = new TaskTenant(task.getSourceTenantCode(), task.getTargetTenantCode());
        LevelGraph sourceLevelGraph = loadSourceLevelGraph(tenant.getSourceTenantCode());
        LevelGraph targetLevelGraph = OrgGraphBuilder.builder()
                .type(DataType.TARGET)
                .tenantCode(tenant.getTargetTenantCode())
                .targetOrgFunction(targetOrgFunction)
                .targetOrgListFunction(targetOrgListFunction)
                .toLevelGraph();
        // The merge is deferred: afterMerged first runs inside the transaction below, when the
        // scheme is serialized.
        OrgDesignScheme scheme = OrgDesignScheme.builder().source(sourceLevelGraph).target(targetLevelGraph).build();
        // The id is generated before the transaction, so the lambda uses one fixed value.
        final long schemeId = SnowflakeGenerator.id(CloudshellTaskDesignSchemes.class);
        // The progress is completed with the scheme that the transaction returns, so completion
        // happens only after the save has run.
        progress.complete(transactionTemplate.execute(status -> {
            CloudshellTaskDesignSchemes schemes = new CloudshellTaskDesignSchemes();
            schemes.setId(schemeId);
            schemes.setTaskId(task.getId());
            schemes.setTarget(support());
            // 设置默认值
            schemes.setFinishTime(0L);
            // The merged graph is stored as LevelGraph JSON, the form adjust and plan read.
            schemes.setSchemes(JsonUtils.toJson(scheme.afterMerged()).getBytes(StandardCharsets.UTF_8));
            super.getTaskDesignSchemeRepository().save(schemes);
            return scheme;
        }));
    }

    @Override
    protected void doAdjust(CloudshellTaskDesignSchemes schemes, DesignSchemeAdjustment adjustment) {
        // A null adjustment, or one of another type, is logged and ignored, and the stored scheme
        // is left untouched.
        if (adjustment == null) {
            log.info("adjustment == null, return");
            return;
        }
        if (!(adjustment instanceof OrgDesignSchemeAdjustment)) {
            log.info("adjustment is not instanceof OrgDesignSchemeAdjustment, return");
            return;
        }

        // The stored bytes are the graph JSON written by doDesign or by an earlier adjustment,
        // decoded as UTF-8.
        final String targetGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
        OrgDesignSchemeAdjustment orgAdjustment = (OrgDesignSchemeAdjustment) adjustment;
        final LevelGraph targetGraph = JsonUtils.fromJson(targetGraphJson, LevelGraph.class);
        Optional<OrgParticipant> rootParticipantOptional = orgAdjustment.rootParticipant();
        if (!rootParticipantOptional.isPresent()) {
            log.info("rootParticipant is not present, return");
            return;
        }

        // The probe only names the participant; the graph's own node is adjusted, so INCLUDE keeps its
        // data. A participant that is not in the scheme is refused.
        final OrgParticipant rootParticipant = (OrgParticipant) targetGraph.find(rootParticipantOptional.get())
                .orElseThrow(() -> new IllegalArgumentException(String.format("The participant (%s) is not in the scheme.", rootParticipantOptional.get().getId())));
        // The adjusted graph replaces the stored JSON, and the record is saved in a transaction of
        // its own.
        LevelGraph afterMerged = AdjustUtils.adjust(targetGraph, rootParticipant, adjustment.operation());

        String json = JsonUtils.toJson(afterMerged);
        schemes.setSchemes(json.getBytes(StandardCharsets.UTF_8));
        transactionTemplate.executeWithoutResult(status -> super.getTaskDesignSchemeRepository().save(schemes));
    }

    @Override
    public void doGenerateExecutionPlan(CloudshellTask task, CloudshellTaskDesignSchemes schemes, Progress<?> progress) {
        // Reads the currently stored graph, so the plan reflects every adjustment saved so far.
        final String mergedGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
        final LevelGraph mergedGraph = JsonUtils.fromJson(mergedGraphJson, LevelGraph.class);

        // Both lists are filled during the scan and written as operations only afterwards.
        List<OrgStruct> allOrgs = new ArrayList<>();
        List<Company> allCompanies = new ArrayList<>();

        // Collects orgs and new companies in one scan; excluded participants and those without a
        // merged parameter or entity are skipped.
        mergedGraph.scan((parents, participant, inner) -> {
            // Non-org participants are skipped. Returning CONTINUE keeps the scan going.
            if (!(participant instanceof OrgParticipant)) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }

            OrgParticipant orgParticipant = (OrgParticipant) participant;
            OrgParameter mergedParameter = orgParticipant.getMerged();
            if (mergedParameter == null || orgParticipant.getMergeState() == CloudShellMergeState.EXCLUDE) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }
            OrgStruct orgStruct = mergedParameter.getEntity();
            if (orgStruct == null) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }
            Company company = mergedParameter.getCompany();
            if (company != null) {
                // 已有公司直接关联, 否则加入待创建的公司
                if (company.getCompanyId() != null && company.getCompanyId() > 0) {
                    orgStruct.setCompanyId(company.getCompanyId());
                } else {
                    // 待创建的公司在此取得id, 组织随之关联
                    company.setCompanyId(SnowflakeGenerator.id(Company.class));
                    orgStruct.setCompanyId(company.getCompanyId());
                    allCompanies.add(company);
                }
            }
            // 只有新建且有父节点的组织需要设置父组织
            if (orgParticipant.getMergeState() == CloudShellMergeState.CREATED && parents != null && !parents.isEmpty()) {
                if (parents.size() > 1) {
                    // 多个父组织的情况, 需要特殊处理
                    log.warn("parents.size() > 1, parents: {}", parents);
                    // Returning here skips the allOrgs add below, so a created org with several
                    // parents produces no operation.
                    return LevelGraphScanConsumer.Action.CONTINUE;
                }
                parents.forEach(parent -> {
                    if (!(parent instanceof OrgParticipant)) {
                        // 父节点不是组织时忽略
                        return;
                    }
                    OrgParticipant orgParent = (OrgParticipant) parent;
                    // 父节点没有合并参数或实体时忽略
                    if (orgParent.getMerged() == null || orgParent.getMerged().getEntity() == null) {
                        return;
                    }
                    // The parent id is taken from the parent's merged entity.
                    orgStruct.setParentId(orgParent.getMerged().getEntity().getId());
                    // 设置parentIds
                    String parentParentIds = orgParent.getMerged().getEntity().getParentIds();
                    StringBuilder parentIdsBuilder;
                    // A blank parent path starts empty, so the child's path is just its own id
                    // followed by the separator.
                    if (StringUtils.isBlank(parentParentIds)) {
                        parentIdsBuilder = new StringBuilder();
                    } else {
                        parentIdsBuilder = new StringBuilder(parentParentIds);
                    }
                    OrgType orgType;
                    try {
                        // orgType is stored as text. A non-numeric value falls back to NORMAL, and
                        // NORMAL is also the fallback passed to forToken.
                        int orgValue = Integer.parseInt(orgStruct.getOrgType());
                        orgType = EnumUtils.forToken(OrgType.class, orgValue, OrgType.NORMAL);
                    } catch (NumberFormatException ignored) {
                        orgType = OrgType.NORMAL;
                    }
                    String separator = orgType.separator();
                    // The path is the parent's path, then this org's own id, then its type's
                    // separator. For example, parent path P and id 42 give P + "42" + separator.
                    String parentIds = parentIdsBuilder.append(orgStruct.getId().toString()).append(separator).toString();
                    orgStruct.setParentIds(parentIds);
                });
            }
            // Reached by every non-excluded org that has a merged entity, whether or not a parent
            // was set, except created orgs with several parents.
            allOrgs.add(orgStruct);
            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        // A single polymerizer with the 1000 threshold is shared by both buildOpertions calls.
        Polymerizer<CloudshellTaskOperation> polymerizer = new Polymerizer<>(Collections.singletonList(
                PolymerizerStrategyFactory.getQuantityThresholdStrategy(polymerizerSize)
        ));
        // Companies are built before organisations, and the finish time is set in the same
        // transaction, so the operations and the finish time are saved together.
        transactionTemplate.executeWithoutResult(status -> {
            OperationUtils.buildOpertions(
                    task.getId(), allCompanies, polymerizer, operationRepository::build, companyTaskOperationDataSerialization, TaskOperationTarget.COMPANY);
            OperationUtils.buildOpertions(
                    task.getId(), allOrgs, polymerizer, operationRepository::build, orgStructTaskOperationDataSerialization, TaskOperationTarget.ORGANIZATION);
            schemes.setFinishTime(System.currentTimeMillis());
            super.getTaskDesignSchemeRepository().save(schemes);
        });
        // The progress completes only after that transaction returns.
        progress.complete();
    }

    @Override
    public DesignSchemeAdjustment parse(String json) {
        // The resulting adjustment holds only a probe participant built from the id, which
        // doAdjust later resolves against the stored graph.
        OrgAdjustment adjustment = JsonUtils.fromJson(json, OrgAdjustment.class);
        return OrgDesignSchemeAdjustment.builder().adjustment(adjustment).build();
    }
}
