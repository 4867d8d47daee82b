/*
 * Plans a tenant's function tree (tenants, service packages, resource sets and resources) as a
 * migration scheme. doDesign builds one level graph for the source tenant and one for the target
 * tenant, then stores both as a UTF-8 JSON scheme. doAdjust parses the stored scheme bytes,
 * applies one adjustment around a chosen participant and saves the re-rendered graph.
 * doGenerateExecutionPlan parses the scheme, collects every merged entity and the relation rows it
 * needs in a single graph scan, and writes them as batched task operations in one transaction.
 * Both doAdjust and doGenerateExecutionPlan work on the bytes that doDesign writes into the
 * schemes record, so a design must exist before either can run.
 */
package com.calnelor.cloudshell.designer.function;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.resource.ResourceApi;
import com.calnelor.api.global.resource.ResourcesetApi;
import com.calnelor.api.global.resource.ServicePackageApi;
import com.calnelor.api.global.tenant.TenantApi;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.cloudshell.designer.AbstractTaskDesigner;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.TaskTenant;
import com.calnelor.cloudshell.designer.function.graph.FunctionParameter;
import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.cloudshell.designer.function.graph.builder.FunctionGraphBuilder;
import com.calnelor.cloudshell.designer.function.pojo.FrontendFunctionGraph;
import com.calnelor.cloudshell.designer.function.pojo.FunctionAdjustment;
import com.calnelor.cloudshell.designer.function.utils.AdjustUtils;
import com.calnelor.cloudshell.designer.utils.OperationUtils;
import com.calnelor.cloudshell.mapstruct.ResourceMapper;
import com.calnelor.cloudshell.mapstruct.ResourcesetMapper;
import com.calnelor.cloudshell.mapstruct.ServicePackageMapper;
import com.calnelor.cloudshell.operation.serialization.ResourceTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ResourcesetResourceRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ServicePackageTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ServiceResourcesetRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TenantServiceRelTaskOperationDataSerialization;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.FunctionParticipantType;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.jooq.tables.pojos.CloudshellTaskDesignSchemes;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;
import com.calnelor.utils.polymerizer.Polymerizer;
import com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory;
import com.calnelor.utils.progress.Progress;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import io.geewit.web.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 功能树任务规划器.
 */
@Service
@Slf4j
public class FunctionTaskDesigner extends AbstractTaskDesigner {
    /**
     * Every repository write in this class runs inside this template, either execute or
     * executeWithoutResult.
     */
    private final TransactionTemplate transactionTemplate;
    private final TaskOperationRepository operationRepository;

    /**
     * Source paging goes through the remote Api beans and target paging through the local
     * services; the graph builder receives these bundles to load each level of the tree.
     */
    private final FunctionGraphBuilder.FetchFunctions sourceFetchFunctions;
    private final FunctionGraphBuilder.FetchFunctions targetFetchFunctions;

    /**
     * Passed as the quantity threshold to the Polymerizer that doGenerateExecutionPlan shares
     * across all six operation batches.
     */
    private final int polymerizerSize = 1000;

    /**
     * Stateless serializers shared by all instances; each one is paired with one
     * TaskOperationTarget in doGenerateExecutionPlan.
     */
    private static final ServicePackageTaskOperationDataSerialization servicePackageTaskOperationDataSerialization = new ServicePackageTaskOperationDataSerialization();
    private static final ResourcesetTaskOperationDataSerialization resourcesetTaskOperationDataSerialization = new ResourcesetTaskOperationDataSerialization();
    private static final ResourceTaskOperationDataSerialization resourceTaskOperationDataSerialization = new ResourceTaskOperationDataSerialization();

    /**
     * Relation serializers, one for each link level: tenant to package, package to resource set,
     * resource set to resource.
     */
    private static final TenantServiceRelTaskOperationDataSerialization tenantServiceRelTaskOperationDataSerialization = new TenantServiceRelTaskOperationDataSerialization();
    private static final ServiceResourcesetRelTaskOperationDataSerialization serviceResourcesetRelTaskOperationDataSerialization = new ServiceResourcesetRelTaskOperationDataSerialization();
    private static final ResourcesetResourceRelTaskOperationDataSerialization resourcesetResourceRelTaskOperationDataSerialization = new ResourcesetResourceRelTaskOperationDataSerialization();


    /**
     * Builds the two fetch-function bundles once; the Api beans are selected by qualifier, while
     * the services are injected by type.
     */
    public FunctionTaskDesigner(TransactionTemplate transactionTemplate,
                                @Qualifier("cloudShellTenantApi") TenantApi tenantApi,
                                @Qualifier("cloudShellServicePackageApi") ServicePackageApi servicePackageApi,
                                @Qualifier("cloudShellResourcesetApi") ResourcesetApi resourcesetApi,
                                @Qualifier("cloudShellResourceApi") ResourceApi resourceApi,
                                TenantService tenantService,
                                ServicePackageService servicePackageService,
                                ResourcesetService resourcesetService,
                                ResourceService resourceService,
                                TaskOperationRepository operationRepository) {
        this.transactionTemplate = transactionTemplate;
        this.operationRepository = operationRepository;

        this.sourceFetchFunctions = FunctionGraphBuilder.FetchFunctions.builder()
                .tenantFunction((query, pageable) -> {
                    // A null response or a null result turns into Page.empty(), so the graph
                    // builder gets an empty page instead of null and stops paging that level.
                    ResponseEntity<Page<Tenant>> responseEntity = tenantApi.page(query, pageable);
                    if (Objects.nonNull(responseEntity) && Objects.nonNull(responseEntity.getResult())) {
                        return responseEntity.getResult();
                    } else {
                        return Page.empty();
                    }
                }).packageFunction((query, pageable) -> {
                    ResponseEntity<Page<ServicePackage>> responseEntity = servicePackageApi.page(query, pageable);
                    if (Objects.nonNull(responseEntity) && Objects.nonNull(responseEntity.getResult())) {
                        return responseEntity.getResult();
                    } else {
                        return Page.empty();
                    }
                }).resourcesetFunction((query, pageable) -> {
                    ResponseEntity<Page<Resourceset>> responseEntity = resourcesetApi.page(query, pageable);
                    if (Objects.nonNull(responseEntity) && Objects.nonNull(responseEntity.getResult())) {
                        return responseEntity.getResult();
                    } else {
                        return Page.empty();
                    }
                }).resourceFunction((query, pageable) -> {
                    ResponseEntity<Page<Resource>> responseEntity = resourceApi.page(query, pageable);
                    if (Objects.nonNull(responseEntity) && Objects.nonNull(responseEntity.getResult())) {
                        return responseEntity.getResult();
                    } else {
                        return Page.empty();
                    }
                }).build();

        // The local service page methods are passed through unwrapped, so whatever they return
        // reaches the builder as is.
        this.targetFetchFunctions = FunctionGraphBuilder.FetchFunctions.builder()
                .tenantFunction(tenantService::page)
                .packageFunction(servicePackageService::page)
                .resourcesetFunction(resourcesetService::page)
                .resourceFunction(resourceService::page)
                .build();
    }

    /**
     * Ties this designer to the FUNCTION_SCHEME type.
     */
    @Override
    public DesignSchemeType support() {
        return DesignSchemeType.FUNCTION_SCHEME;
    }

    /**
     * The source graph is given both fetch bundles and typed SOURCE; the target graph in doDesign
     * gets only the target bundle.
     */
    private LevelGraph loadSourceLevelGraph(String sourceTenantCode) {
        return FunctionGraphBuilder.builder().tenantCode(sourceTenantCode)
                .sourceFetchFunctions(this.sourceFetchFunctions)
                .targetFetchFunctions(this.targetFetchFunctions)
                .type(DataType.SOURCE)
                .toLevelGraph();
    }

    /**
     * 构建服务包资源图.
     *
     * @param task     任务表
     * @param progress 进度
     */
    @Override
    protected void doDesign(CloudshellTask task, Progress<DesignScheme<?>> progress) {
        // Pairs the task's source and target tenant codes so both graphs are loaded from the same
        // task.
        TaskTenant tenant = new TaskTenant(task.getSourceTenantCode(), task.getTargetTenantCode());

        LevelGraph sourceLevelGraph = loadSourceLevelGraph(tenant.getSourceTenantCode());

        // Typed TARGET and loaded only through the local services.
        LevelGraph targetLevelGraph = FunctionGraphBuilder.builder().tenantCode(tenant.getTargetTenantCode())
                .targetFetchFunctions(this.targetFetchFunctions)
                .type(DataType.TARGET)
                .toLevelGraph();

        FunctionDesignScheme scheme = FunctionDesignScheme.builder()
                .source(sourceLevelGraph)
                .target(targetLevelGraph)
                .build();
        // The id is generated before the transaction so the callback stores a fixed value.
        long schemeId = SnowflakeGenerator.id(CloudshellTaskDesignSchemes.class);
        // complete receives the scheme returned by the callback; if the save throws, execute
        // rethrows and complete is never reached.
        progress.complete(transactionTemplate.execute(status -> {
            CloudshellTaskDesignSchemes schemes = new CloudshellTaskDesignSchemes();
            schemes.setId(schemeId);
            schemes.setTaskId(task.getId());
            schemes.setTarget(support());
            // Zero marks a scheme whose execution plan has not been generated;
            // doGenerateExecutionPlan replaces it with the current time.
            schemes.setFinishTime(0L);
            // Stored as UTF-8 bytes; doAdjust and doGenerateExecutionPlan decode with the same
            // charset.
            schemes.setSchemes(scheme.toJsonString().getBytes(StandardCharsets.UTF_8));
            super.getTaskDesignSchemeRepository().save(schemes);
            return scheme;
        }));
    }

    /**
     * 提交规划调整.
     *
     * @param schemes    规划表
     * @param adjustment 规划调整器
     */
    @Override
    protected void doAdjust(CloudshellTaskDesignSchemes schemes, DesignSchemeAdjustment adjustment) {
        // Gets the adjustment in the function-scheme type that parse produces, so rootParticipant
        // is available below.
        FunctionDesignSchemeAdjustment functionAdjustment = super.getAdjustmentOrThrow(schemes, adjustment, FunctionDesignSchemeAdjustment.class);

        String targetGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
        LevelGraph targetGraph;
        // Any failure, whether JSON binding or graph parsing, is logged with the full JSON and
        // rethrown as IllegalArgumentException with the original cause attached.
        try {
            FrontendFunctionGraph targetFunctionGraph = JsonUtils.fromJson(targetGraphJson, FrontendFunctionGraph.class);
            targetGraph = FrontendFunctionGraph.parse(targetFunctionGraph);
        } catch (Exception e) {
            log.warn("json parse error, json:{}", targetGraphJson, e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // An adjustment without a root is refused before the graph is searched.
        Optional<FunctionParticipant<?>> rootParticipantOptional = functionAdjustment.rootParticipant();
        if (!rootParticipantOptional.isPresent()) {
            String message = "rootParticipant is not present";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        // The request names the participant by type and id; the graph's own node carries its data.
        // A participant that is not in the scheme is refused.
        FunctionParticipant<?> rootParticipant = (FunctionParticipant<?>) targetGraph.find(rootParticipantOptional.get())
                .orElseThrow(() -> new IllegalArgumentException(String.format("The participant (%s) is not in the scheme.", rootParticipantOptional.get().getId())));
        // The operation comes from the raw adjustment, and the root is the node found in the
        // graph; the merged graph returned here becomes the new stored scheme.
        LevelGraph afterMerged = AdjustUtils.adjust(targetGraph, rootParticipant, adjustment.operation());

        // Rendered back into the front-end shape so that the next parse in doAdjust or
        // doGenerateExecutionPlan reads the same format.
        String json = JsonUtils.toJson(FrontendFunctionGraph.render(afterMerged));

        // The bytes are replaced on the in-memory record first; only the save runs inside the
        // transaction.
        schemes.setSchemes(json.getBytes(StandardCharsets.UTF_8));
        transactionTemplate.executeWithoutResult(status -> {
            super.getTaskDesignSchemeRepository().save(schemes);
        });
    }

    /**
     * 规划执行.
     *
     * @param task     任务表
     * @param schemes  规划表
     * @param progress 进度
     */
    @Override
    protected void doGenerateExecutionPlan(CloudshellTask task, CloudshellTaskDesignSchemes schemes, Progress<?> progress) {
        // Parsed exactly as in doAdjust; a bad scheme ends here with IllegalArgumentException
        // before anything is written.
        String mergedGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
        LevelGraph mergedGraph;
        try {
            FrontendFunctionGraph mergedFunctionGraph = JsonUtils.fromJson(mergedGraphJson, FrontendFunctionGraph.class);
            mergedGraph = FrontendFunctionGraph.parse(mergedFunctionGraph);
        } catch (Exception e) {
            log.warn("json parse error, json:{}", mergedGraphJson, e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The scan fills these six lists: three entity kinds and three relation kinds, each later
        // turned into its own operation batch.
        List<ServicePackage> packages = new ArrayList<>();
        List<TenantServiceRel> tenantServiceRels = new ArrayList<>();

        List<Resourceset> resourcesets = new ArrayList<>();
        List<ServiceResourcesetRel> serviceResourcesetRels = new ArrayList<>();

        List<Resource> resources = new ArrayList<>();
        List<ResourcesetResourceRel> resourcesetResourceRels = new ArrayList<>();
        // The callback returns CONTINUE on every path, so the scan visits the whole graph and
        // never stops early.
        mergedGraph.scan((parents, participant, inner) -> {
            // Nodes that are not function participants add nothing.
            if (!(participant instanceof FunctionParticipant)) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }
            FunctionParticipant<?> functionParticipant = (FunctionParticipant<?>) participant;

            // A node with no merged parameter contributes neither an entity nor a relation. A
            // parent with no merged parameter is likewise ignored when building relations below.
            FunctionParameter<?> mergedParameter = functionParticipant.getMerged();
            if (Objects.isNull(mergedParameter)) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }

            switch (functionParticipant.getParticipantType()) {
                // The entity may be a Map, as after JSON parsing, or an already typed
                // ServicePackage. A Map is converted by the mapper; any other type skips the node.
                case SERVICE_PACKAGE:
                    if (Objects.isNull(mergedParameter.getEntity())) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    ServicePackage servicePackage;
                    if (mergedParameter.getEntity() instanceof Map) {
                        servicePackage = ServicePackageMapper.INSTANCE.toServicePackage((Map<String, Object>) mergedParameter.getEntity());
                    } else if (mergedParameter.getEntity() instanceof ServicePackage) {
                        servicePackage = (ServicePackage) mergedParameter.getEntity();
                    } else {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    // The package is collected whatever its merge state; only the tenant relation
                    // depends on CREATED.
                    packages.add(servicePackage);
                    if (Objects.nonNull(parents) && !parents.isEmpty()) {
                        parents.forEach(parent -> {
                            if (parent instanceof FunctionParticipant && Objects.nonNull(((FunctionParticipant<?>) parent).getMerged())) {
                                // The parent is cast to a tenant participant without checking its
                                // type; only its merged id is read.
                                FunctionParticipant<Tenant> parentParticipant = (FunctionParticipant<Tenant>) parent;

                                // Example: a CREATED package whose merged id is 42, under a tenant
                                // whose merged id is 7, yields one relation with tenantId 7,
                                // servicePackageId 42 and a new snowflake id. A package with
                                // several merged parents gets one relation per parent.
                                if (functionParticipant.getMergeState() == CloudShellMergeState.CREATED) {
                                    TenantServiceRel tenantServiceRel = new TenantServiceRel();
                                    tenantServiceRel.setId(SnowflakeGenerator.id(TenantServiceRel.class));
                                    tenantServiceRel.setTenantId(parentParticipant.getMerged().getId());
                                    tenantServiceRel.setServicePackageId(mergedParameter.getId());
                                    tenantServiceRels.add(tenantServiceRel);
                                }
                            }
                        });
                    }
                    break;
                // Same Map-or-typed conversion as for packages, with the resource set collected
                // for any merge state.
                case RESOURCE_SET:
                    if (Objects.isNull(mergedParameter.getEntity())) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    Resourceset resourceset;
                    if (mergedParameter.getEntity() instanceof Map) {
                        resourceset = ResourcesetMapper.INSTANCE.toResourceset((Map<String, Object>) mergedParameter.getEntity());
                    } else if (mergedParameter.getEntity() instanceof Resourceset) {
                        resourceset = (Resourceset) mergedParameter.getEntity();
                    } else {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    resourcesets.add(resourceset);
                    if (Objects.nonNull(parents) && !parents.isEmpty()) {
                        parents.forEach(parent -> {
                            if (parent instanceof FunctionParticipant && Objects.nonNull(((FunctionParticipant<?>) parent).getMerged())) {
                                // The parent's merged id is taken as the package id. Unlike the
                                // tenant relation, no id is assigned to this relation here.
                                FunctionParticipant<ServicePackage> parentParticipant = (FunctionParticipant<ServicePackage>) parent;
                                if (functionParticipant.getMergeState() == CloudShellMergeState.CREATED) {
                                    Long packageId = parentParticipant.getMerged().getId();
                                    ServiceResourcesetRel serviceResourcesetRel = new ServiceResourcesetRel();
                                    serviceResourcesetRel.setServicePackageId(packageId);
                                    serviceResourcesetRel.setResourcesetId(mergedParameter.getId());
                                    serviceResourcesetRels.add(serviceResourcesetRel);
                                }
                            }
                        });
                    }

                    break;
                // A resource's parent may be a resource set or another resource; the parent type
                // decides whether a relation row is added or the resource itself is changed.
                case RESOURCE_CODE:
                    if (Objects.isNull(mergedParameter.getEntity())) {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    Resource resource;
                    if (mergedParameter.getEntity() instanceof Map) {
                        resource = ResourceMapper.INSTANCE.toResource((Map<String, Object>) mergedParameter.getEntity());
                    } else if (mergedParameter.getEntity() instanceof Resource) {
                        resource = (Resource) mergedParameter.getEntity();
                    } else {
                        return LevelGraphScanConsumer.Action.CONTINUE;
                    }
                    // Here the CREATED check wraps the parent loop, so resources that are not
                    // CREATED keep whatever parent id they already carry.
                    if (functionParticipant.getMergeState() == CloudShellMergeState.CREATED) {
                        if (Objects.nonNull(parents) && !parents.isEmpty()) {
                            parents.forEach(parent -> {
                                if (parent instanceof FunctionParticipant && Objects.nonNull(((FunctionParticipant<?>) parent).getMerged())) {
                                    FunctionParticipant<?> parentParticipant = (FunctionParticipant<?>) parent;
                                    if (parentParticipant.getParticipantType() == FunctionParticipantType.RESOURCE_SET) {
                                        ResourcesetResourceRel resourceResourcesetRel = new ResourcesetResourceRel();
                                        // The relation uses the resource's own resourceId field,
                                        // not the merged parameter id that the other relations
                                        // use.
                                        resourceResourcesetRel.setResourcesetId(parentParticipant.getMerged().getId());
                                        resourceResourcesetRel.setResourceId(resource.getResourceId());
                                        resourcesetResourceRels.add(resourceResourcesetRel);
                                    } else if (parentParticipant.getParticipantType() == FunctionParticipantType.RESOURCE_CODE) {
                                        // For a resource nested under a resource, the parent's
                                        // merged id is written onto the resource itself instead of
                                        // into a relation row.
                                        resource.setParentId(parentParticipant.getMerged().getId());
                                    }
                                }
                            });
                        }
                    }
                    // Added after the parent loop, in any merge state, so a parent id set above is
                    // part of the collected object.
                    resources.add(resource);
                    break;
                default:
                    break;
            }
            return LevelGraphScanConsumer.Action.CONTINUE;
        });
        // 生成操作
        Polymerizer<CloudshellTaskOperation> polymerizer = new Polymerizer<>(
                Collections.singletonList(PolymerizerStrategyFactory.getQuantityThresholdStrategy(this.polymerizerSize)));

        // All operations and the finish time commit or roll back together. Batches are built in
        // this order: packages, tenant links, resource sets, package links, resources, then
        // resource-set links.
        transactionTemplate.executeWithoutResult(status -> {
            // Each call takes the task id, one collected list, the shared polymerizer, the
            // repository's build method as the sink, and the serializer and target that belong to
            // that list.
            OperationUtils.buildOpertions(task.getId(), packages,
                    polymerizer,
                    operationRepository::build,
                    servicePackageTaskOperationDataSerialization,
                    TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE);

            OperationUtils.buildOpertions(task.getId(), tenantServiceRels,
                    polymerizer,
                    operationRepository::build,
                    tenantServiceRelTaskOperationDataSerialization,
                    TaskOperationTarget.TENANT_SERVICE_PACKAGE);

            OperationUtils.buildOpertions(task.getId(), resourcesets, polymerizer,
                    operationRepository::build,
                    resourcesetTaskOperationDataSerialization,
                    TaskOperationTarget.RESOURCE_SET);

            OperationUtils.buildOpertions(task.getId(), serviceResourcesetRels,
                    polymerizer,
                    operationRepository::build,
                    serviceResourcesetRelTaskOperationDataSerialization,
                    TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET);

            OperationUtils.buildOpertions(task.getId(), resources, polymerizer,
                    operationRepository::build,
                    resourceTaskOperationDataSerialization,
                    TaskOperationTarget.RESOURCE_CODE);

            OperationUtils.buildOpertions(task.getId(), resourcesetResourceRels, polymerizer,
                    operationRepository::build,
                    resourcesetResourceRelTaskOperationDataSerialization,
                    TaskOperationTarget.RESOURCE_SET_RESOURCE_CODE);

            // Replaces the zero written by doDesign, marking that an execution plan was generated
            // for this scheme.
            schemes.setFinishTime(System.currentTimeMillis());
            super.getTaskDesignSchemeRepository().save(schemes);
        });
        // Reached only after the transaction returns; an exception thrown inside it skips
        // completion.
        progress.complete();
    }

    /**
     * Binds the JSON to FunctionAdjustment and wraps it in the adjustment type that doAdjust
     * requests from getAdjustmentOrThrow.
     */
    @Override
    public DesignSchemeAdjustment parse(String json) {
        FunctionAdjustment adjustment = JsonUtils.fromJson(json, FunctionAdjustment.class);
        return FunctionDesignSchemeAdjustment.builder().adjustment(adjustment).build();
    }

}
