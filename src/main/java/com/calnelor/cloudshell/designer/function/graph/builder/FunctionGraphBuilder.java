/*
 * Builds a LevelGraph of one tenant's service packages, their resourcesets and their resources,
 * reading each level through pluggable paging query functions for either the source or the target
 * environment. Callers set options through the builder setters, then call toLevelGraph, which
 * picks the source or target FetchFunctions by type, loads the first active tenant as the root,
 * pages its active packages into child nodes, then queries resourcesets and resources in batches
 * of ids. Lookups of what already exists go through targetFetchFunctions, and when type is SOURCE,
 * packages and resources found there are marked invalid. A final scan over the graph attaches
 * resourceset and resource nodes from maps grouped by parent id.
 */
package com.calnelor.cloudshell.designer.function.graph.builder;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.FunctionParticipantType;
import com.calnelor.exception.ErrorCodeException;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 功能图构建器.
 *
 */
public class FunctionGraphBuilder {

    /**
     * 默认分页条数.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * 默认租户分页条数.
     */
    private static final int DEFAULT_TENANT_PAGE_SIZE = 10;
    /**
     * 租户编号.
     */
    private String tenantCode;
    /**
     * 数据类型.
     */
    private DataType type;
    /**
     * 源数据查询函数.
     */
    private FetchFunctions sourceFetchFunctions;
    /**
     * 目标数据查询函数.
     */
    private FetchFunctions targetFetchFunctions;
    /**
     * 查询分页条数.
     */
    private Integer pageSize;
    /**
     * 租户分页条数.
     */
    private Integer tenantPageSize;

    /**
     * Private, so instances come only from builder().
     */
    private FunctionGraphBuilder() {
    }

    public static FunctionGraphBuilder builder() {
        return new FunctionGraphBuilder();
    }

    public FunctionGraphBuilder tenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    public FunctionGraphBuilder type(DataType type) {
        this.type = type;
        return this;
    }

    public FunctionGraphBuilder sourceFetchFunctions(FetchFunctions fetchFunctions) {
        this.sourceFetchFunctions = fetchFunctions;
        return this;
    }

    public FunctionGraphBuilder targetFetchFunctions(FetchFunctions fetchFunctions) {
        this.targetFetchFunctions = fetchFunctions;
        return this;
    }

    /**
     * Used for every paged query and every id batch in toLevelGraph except the tenant query.
     */
    public FunctionGraphBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Sets the page size of the tenant query only; toLevelGraph uses just the first tenant of that
     * page.
     */
    public FunctionGraphBuilder tenantPageSize(int pageSize) {
        this.tenantPageSize = pageSize;
        return this;
    }

    /**
     * Needs targetFetchFunctions set in every case, because target lookups use it even when type
     * is SOURCE; sourceFetchFunctions is read only when type is SOURCE. Throws ErrorCodeException
     * when no active tenant is found.
     */
    public LevelGraph toLevelGraph() {
        // Defaults are written back into the fields, so a later call on the same builder keeps
        // them.
        if (this.pageSize == null) {
            this.pageSize = DEFAULT_PAGE_SIZE;
        }
        if (this.tenantPageSize == null) {
            this.tenantPageSize = DEFAULT_TENANT_PAGE_SIZE;
        }
        TenantFunction tenantFunction;
        PackageFunction packageFunction;
        ResourcesetFunction resourcesetFunction;
        ResourceFunction resourceFunction;
        // Any type other than SOURCE, null included, takes the target functions.
        if (this.type == DataType.SOURCE) {
            tenantFunction = this.sourceFetchFunctions.tenantFunction;
            packageFunction = this.sourceFetchFunctions.packageFunction;
            resourcesetFunction = this.sourceFetchFunctions.resourcesetFunction;
            resourceFunction = this.sourceFetchFunctions.resourceFunction;
        } else {
            tenantFunction = this.targetFetchFunctions.tenantFunction;
            packageFunction = this.targetFetchFunctions.packageFunction;
            resourcesetFunction = this.targetFetchFunctions.resourcesetFunction;
            resourceFunction = this.targetFetchFunctions.resourceFunction;
        }
        // Filters by tenantCode and status 1, asking for one page of tenantPageSize rows.
        Page<Tenant> tenantPage = tenantFunction.page(
                TenantModel.Request.Query
                        .builder()
                        .tenantCode(this.tenantCode)
                        .status(1)
                        .build(), Pageable.ofSize(this.tenantPageSize));
        // A null or empty page fails with an error code that depends on whether the source or the
        // target side was being read.
        if (tenantPage == null || tenantPage.isEmpty()) {
            if (this.type == DataType.SOURCE) {
                throw new ErrorCodeException("UCTSCS0001", "基准环境检查 - 不可用");
            } else {
                throw new ErrorCodeException("UCTSCS0002", "目标环境检查 - 不可用");
            }
        }
        // Only the first tenant of the page is used; any others on it are ignored.
        Tenant tenant = tenantPage.stream().findFirst().orElseThrow(() -> new ErrorCodeException("UCTSCS0001", "基准环境检查 - 不可用"));

        // The root node carries the tenant's id, name and code but no entity.
        FunctionParticipant<Tenant> rootParticipant = FunctionParticipant.<Tenant>builder()
                .identifier(tenant.getTenantId())
                .name(tenant.getTenantName())
                .code(tenant.getTenantCode())
                .dataType(this.type)
                .participantType(FunctionParticipantType.TENANT)
                .build();
        // Every later node hangs under this root, directly or through packages.
        LevelGraph levelGraph = LevelGraph.Builder.anLevelGraph().build(rootParticipant);

        // Advanced page by page by the package loop below, then reused as the slice cursor for the
        // id batches.
        Pageable pageable = Pageable.ofSize(this.pageSize);
        // Collects the id of every package node added, valid or not, so invalid packages still get
        // their resourcesets.
        Set<Long> packageIds = new HashSet<>();
        Page<ServicePackage> packagePage;
        // Each pass handles one page of the tenant's active packages; the loop stops when a page
        // is null or reports no next page.
        do {
            packagePage = packageFunction.page(ServicePackageModel.Request.Query
                    .builder()
                    .tenantId(tenant.getTenantId())
                    .status(1)
                    .build(), pageable);
            if (packagePage != null && !packagePage.isEmpty()) {

                // Codes and names come from the current page only, so the target lookups below are
                // scoped to that page.
                Set<String> packageCodes = new HashSet<>();
                Set<String> packageNames = new HashSet<>();
                packagePage.forEach(tenantPackage -> {
                    packageCodes.add(tenantPackage.getServicePackageCode());
                    packageNames.add(tenantPackage.getServicePackageName());
                });

                // A fresh cursor per package page, because the lookups below page through their
                // own results.
                Pageable targetPackagePageable = Pageable.ofSize(this.pageSize);

                Set<String> existPackageCodes = new HashSet<>();
                Page<ServicePackage> targetPackages;
                do {
                    // Asks only for servicePackageCode, and collects every code of this page that
                    // already exists in the target.
                    targetPackages = this.targetFetchFunctions.packageFunction.page(ServicePackageModel.Request.Query
                                    .builder()
                                    .packageCodes(packageCodes)
                                    .attributes(Stream.of("servicePackageCode").collect(Collectors.toSet()))
                                    .build(), targetPackagePageable);
                    if (targetPackages != null && !targetPackages.isEmpty()) {
                        existPackageCodes.addAll(targetPackages.stream().map(ServicePackage::getServicePackageCode).collect(Collectors.toSet()));
                        // The cursor advances only when another page exists; otherwise the loop
                        // condition ends the loop.
                        if (targetPackages.hasNext()) {
                            targetPackagePageable = targetPackages.nextPageable();
                        }
                    }
                } while (targetPackages != null && targetPackages.hasNext());

                // 检查目标已存在的服务包名称及应用
                Map<String, Set<Long>> existPackageNameAndAppIdMap = new HashMap<>();
                // Reset so the lookup by name starts from the first page.
                targetPackagePageable = Pageable.ofSize(this.pageSize);
                do {
                    targetPackages = this.targetFetchFunctions.packageFunction.page(ServicePackageModel.Request.Query
                            .builder()
                            .packageNames(packageNames)
                            .attributes(Stream.of("servicePackageName", "appId").collect(Collectors.toSet()))
                            .build(), targetPackagePageable);
                    if (targetPackages != null && !targetPackages.isEmpty()) {
                        // Builds name to appId sets; for example, target packages "Orders" with
                        // appId 5 and "Orders" with appId 7 give {"Orders": {5, 7}}.
                        targetPackages.forEach(targetPackage -> {
                            if (Objects.isNull(existPackageNameAndAppIdMap.get(targetPackage.getServicePackageName()))) {
                                existPackageNameAndAppIdMap.put(targetPackage.getServicePackageName(), Stream.of(targetPackage.getAppId()).collect(Collectors.toSet()));
                            } else {
                                existPackageNameAndAppIdMap.get(targetPackage.getServicePackageName()).add(targetPackage.getAppId());
                            }
                        });
                        if (targetPackages.hasNext()) {
                            targetPackagePageable = targetPackages.nextPageable();
                        }
                    }
                } while (targetPackages != null && targetPackages.hasNext());

                // Each package of the page becomes one node under the tenant root.
                packagePage.forEach(tenantPackage -> {
                    // 如果是源，目标存在 设置为无效
                    boolean duplicate = false;
                    // Only source packages are checked. One is a duplicate if its code exists in
                    // the target, or if a target package has the same name and the same appId; for
                    // example, name "Orders" with appId 5 matches the map above even when the code
                    // differs.
                    if (this.type == DataType.SOURCE) {
                        if (!existPackageCodes.isEmpty() && existPackageCodes.contains(tenantPackage.getServicePackageCode())) {
                            duplicate = true;
                        }
                        if (!duplicate) {
                            Set<Long> existAppIds = existPackageNameAndAppIdMap.get(tenantPackage.getServicePackageName());
                            if (Objects.nonNull(existAppIds) && existAppIds.contains(tenantPackage.getAppId())) {
                                duplicate = true;
                            }
                        }

                    }
                    FunctionParticipant<ServicePackage> packageParticipant = FunctionParticipant.<ServicePackage>builder()
                            .identifier(tenantPackage.getServicePackageId())
                            .name(tenantPackage.getServicePackageName())
                            .code(tenantPackage.getServicePackageCode())
                            .entity(tenantPackage)
                            .dataType(this.type)
                            .participantType(FunctionParticipantType.SERVICE_PACKAGE)
                            .build();
                    // Only the invalid case is set; otherwise the participant keeps the builder's
                    // default.
                    if (duplicate) {
                        packageParticipant.setValid(false);
                    }
                    packageIds.add(tenantPackage.getServicePackageId());
                    levelGraph.add(rootParticipant, packageParticipant);
                });
                // Moves to the next package page; on the last page the loop condition ends the
                // loop.
                if (packagePage.hasNext()) {
                    pageable = packagePage.nextPageable();
                }
            }
        } while (packagePage != null && packagePage.hasNext());

        // 查询服务包的资源集合
        long totalPackageIds = packageIds.size();
        List<Resourceset> allResourcesets = new ArrayList<>();
        Page<Long> packageIdPage;
        // Reset so the id slices start from offset zero.
        pageable = Pageable.ofSize(this.pageSize);
        // Runs at least once, so with no package ids the body still queries with an empty id list.
        do {
            // Slices the id set by offset. With 250 ids and pageSize 100 the slices are 0 to 99,
            // 100 to 199 and 200 to 249, and the third PageImpl reports no next page. The set is
            // not changed between slices, so its iteration order stays the same.
            List<Long> content = packageIds.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
            packageIdPage = new PageImpl<>(content, pageable, totalPackageIds);
            // Each id slice is read page by page, pageSize resourcesets at a time, until its last
            // page.
            Pageable resourcesetPageable = Pageable.ofSize(this.pageSize);
            Page<Resourceset> resourcesetPage;
            do {
                // Asks only for the root and packageId attributes of each resourceset.
                resourcesetPage = resourcesetFunction.page(ResourcesetModel.Request.Query
                        .builder()
                        .packageIds(content)
                        .attributes(Stream.of("root", "packageId").collect(Collectors.toSet()))
                        .build(), resourcesetPageable);
                if (resourcesetPage != null && !resourcesetPage.isEmpty()) {
                    allResourcesets.addAll(resourcesetPage.getContent());
                    if (resourcesetPage.hasNext()) {
                        resourcesetPageable = resourcesetPage.nextPageable();
                    }
                }
            } while (resourcesetPage != null && resourcesetPage.hasNext());
            // Advances to the next id slice, while the inner cursor restarts per slice.
            if (packageIdPage.hasNext()) {
                pageable = packageIdPage.nextPageable();
            }
        } while (packageIdPage.hasNext());
        // Groups resourcesets by package id for addResourcesets; Collectors.groupingBy throws
        // NullPointerException if any package id is null.
        Map<Long, List<Resourceset>> packageResourcesetMap = allResourcesets.stream().collect(Collectors.groupingBy(Resourceset::getPackageId));

        // 查询资源
        Set<Long> resourcesetIds = allResourcesets.stream()
                .map(Resourceset::getResourcesetId).collect(Collectors.toSet());
        long totalResourcesetIds = resourcesetIds.size();
        List<Resource> allResources = new ArrayList<>();
        Page<Long> resourcesetIdPage;
        pageable = Pageable.ofSize(this.pageSize);
        do {
            // Same offset slicing as the package ids, over the resourceset ids.
            List<Long> content = resourcesetIds.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
            resourcesetIdPage = new PageImpl<>(content, pageable, totalResourcesetIds);
            Pageable resourcePageable = Pageable.ofSize(this.pageSize);
            Page<Resource> resourcePage;
            do {
                // Copied into a set for the query, and only root and resourcesetId are asked for.
                resourcePage = resourceFunction.page(ResourceModel.Request.Query
                        .builder()
                        .resourcesetIds(new HashSet<>(content))
                        .attributes(Stream.of("root", "resourcesetId").collect(Collectors.toSet()))
                        .build(), resourcePageable);
                if (resourcePage != null && !resourcePage.isEmpty()) {
                    allResources.addAll(resourcePage.getContent());
                    if (resourcePage.hasNext()) {
                        resourcePageable = resourcePage.nextPageable();
                    }
                }
            } while (resourcePage != null && resourcePage.hasNext());
            // Advances to the next resourceset id slice; the resource cursor restarts for each
            // slice.
            if (resourcesetIdPage.hasNext()) {
                pageable = resourcesetIdPage.nextPageable();
            }
        } while (resourcesetIdPage.hasNext());
        // Groups resources by resourceset id for addResources; a null resourceset id would make
        // groupingBy throw.
        Map<Long, List<Resource>> resourcesetResourceMap = allResources.stream().collect(Collectors.groupingBy(Resource::getResourcesetId));

        // Includes the codes of child resources as well as top-level ones, so both can be checked
        // against the target.
        Set<String> resourceCodes = allResources.stream().map(Resource::getResourceCode).collect(Collectors.toSet());

        // Resource code to the appIds that the target holds under that code.
        Map<String, Set<Long>> existResourceCodeAndAppIdMap = new HashMap<>();
        Pageable targetResourcePageable = Pageable.ofSize(this.pageSize);
        Page<Resource> targetResources;
        do {
            // One paged lookup for all codes, asking only for resourceCode and appId.
            targetResources = this.targetFetchFunctions.resourceFunction.page(ResourceModel.Request.Query
                    .builder()
                    .resourceCodes(resourceCodes)
                    .attributes(Stream.of("resourceCode", "appId").collect(Collectors.toSet()))
                    .build(), targetResourcePageable);
            if (targetResources != null && !targetResources.isEmpty()) {
                targetResources.forEach(targetResource -> {
                    if (Objects.isNull(existResourceCodeAndAppIdMap.get(targetResource.getResourceCode()))) {
                        existResourceCodeAndAppIdMap.put(targetResource.getResourceCode(), Stream.of(targetResource.getAppId()).collect(Collectors.toSet()));
                    } else {
                        existResourceCodeAndAppIdMap.get(targetResource.getResourceCode()).add(targetResource.getAppId());
                    }
                });
                if (targetResources.hasNext()) {
                    targetResourcePageable = targetResources.nextPageable();
                }
            }
        } while (targetResources != null && targetResources.hasNext());

        // Node type drives the callback. A null or non-FunctionParticipant node returns OVER, a
        // package node gets its resourcesets, and a resourceset node gets its resources. Resource
        // nodes appear only if the scan also visits the resourceset nodes that addResourcesets
        // adds while it runs.
        levelGraph.scan(rootParticipant, (parents, participant, inner) -> {
            if (participant == null) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            if (!(participant instanceof FunctionParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            FunctionParticipant<?> functionParticipant = (FunctionParticipant) participant;
            if (functionParticipant.getParticipantType() == null) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }
            if (functionParticipant.getParticipantType() == FunctionParticipantType.SERVICE_PACKAGE) {
                // The cast rests on the participant type having been set to SERVICE_PACKAGE when
                // the node was built.
                return this.addResourcesets(packageResourcesetMap, (FunctionParticipant<ServicePackage>) functionParticipant, levelGraph);
            }
            if (functionParticipant.getParticipantType() == FunctionParticipantType.RESOURCE_SET) {
                return this.addResources(resourcesetResourceMap, existResourceCodeAndAppIdMap, (FunctionParticipant<Resourceset>) functionParticipant, levelGraph);
            }
            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        // Returns the graph rooted at the tenant node.
        return levelGraph;
    }

    /**
     * 添加资源集合数据.
     *
     * @param packageResourcesetMap 服务包对应的资源集合映射
     * @param participant           参与者
     * @param inner                 当前图结构
     * @return 执行动作
     */
    private LevelGraphScanConsumer.Action addResourcesets(Map<Long, List<Resourceset>> packageResourcesetMap, FunctionParticipant<ServicePackage> participant, LevelGraph inner) {
        // Looks up resourcesets by the package node's identifier, which holds the service package
        // id; a package with none gets no children.
        Long identifier = participant.identifier();
        List<Resourceset> resourcesets = packageResourcesetMap.get(identifier);
        if (resourcesets != null && !resourcesets.isEmpty()) {
            resourcesets.forEach(resourceset -> {
                // Resourceset nodes are never marked invalid, even under an invalid package.
                FunctionParticipant<Resourceset> resourcesetParticipant = FunctionParticipant.<Resourceset>builder()
                        .identifier(resourceset.getResourcesetId())
                        .name(resourceset.getResourcesetName())
                        .code(resourceset.getResourcesetCode())
                        .entity(resourceset)
                        .dataType(this.type)
                        .participantType(FunctionParticipantType.RESOURCE_SET)
                        .build();
                inner.add(participant, resourcesetParticipant);
            });
        }
        // Always CONTINUE, so the scan goes on to other nodes.
        return LevelGraphScanConsumer.Action.CONTINUE;
    }

    /**
     * 添加资源数据.
     *
     * @param resourcesetResourceMap       资源集合对应的资源映射
     * @param existResourceCodeAndAppIdMap 目标已存在的资源编号与应用映射
     * @param participant                  参与者
     * @param inner                        当前图结构
     * @return 执行动作
     */
    private LevelGraphScanConsumer.Action addResources(Map<Long, List<Resource>> resourcesetResourceMap, Map<String, Set<Long>> existResourceCodeAndAppIdMap, FunctionParticipant<Resourceset> participant, LevelGraph inner) {
        // The node's identifier holds the resourceset id used as the key of the grouped map.
        Long resourcesetId = participant.identifier();
        List<Resource> resources = resourcesetResourceMap.get(resourcesetId);
        if (resources != null && !resources.isEmpty()) {
            // Groups this resourceset's resources by parent id, mapping a null parent to 0, so
            // top-level resources share key 0 and children sit under their parent's id.
            Map<Long, List<Resource>> resourceChildrenMap = resources.stream()
                    .collect(Collectors.groupingBy(r -> r.getParentId() == null ? 0L : r.getParentId()));

            resources.forEach(resource -> {
                // Only two levels are built, top-level resources and their direct children. A
                // resource whose parent is itself a child, or whose parent is not in this
                // resourceset, gets no node here.
                if (resource.getParentId() == null || resource.getParentId() == 0) {
                    FunctionParticipant<Resource> parentParticipant = FunctionParticipant.<Resource>builder()
                            .identifier(resource.getResourceId())
                            .code(resource.getResourceCode())
                            .name(resource.getResourceName())
                            .appId(resource.getAppId())
                            .entity(resource)
                            .dataType(this.type)
                            .participantType(FunctionParticipantType.RESOURCE_CODE)
                            .build();
                    // 如果是源 appid 在目标存在，设置为无效
                    MutableObject<Boolean> duplicate = new MutableObject<>();
                    // Kept in a holder so the children lambda below can read the parent's flag.
                    duplicate.setValue(false);
                    if (this.type == DataType.SOURCE) {
                        // An unknown code falls back to an empty set and is never a duplicate.
                        // Code "R1" with appId 5 is a duplicate when the target map holds {"R1":
                        // {5}}.
                        if (existResourceCodeAndAppIdMap.getOrDefault(resource.getResourceCode(), Collections.emptySet()).contains(resource.getAppId())) {
                            duplicate.setValue(true);
                        }
                    }
                    if (duplicate.getValue() != null && duplicate.getValue()) {
                        parentParticipant.setValid(false);
                    }
                    // Top-level resource nodes are attached directly under the resourceset node.
                    inner.add(participant, parentParticipant);

                    // Children are found by this resource's own id, which matches their parentId
                    // key.
                    List<Resource> childrenResources = resourceChildrenMap.get(resource.getResourceId());
                    if (childrenResources != null && !childrenResources.isEmpty()) {
                        childrenResources.forEach(childrenResource -> {
                            FunctionParticipant<Resource> childrenParticipant = FunctionParticipant.<Resource>builder()
                                    .identifier(childrenResource.getResourceId())
                                    .code(childrenResource.getResourceCode())
                                    .name(childrenResource.getResourceName())
                                    .appId(childrenResource.getAppId())
                                    .entity(childrenResource)
                                    .dataType(this.type)
                                    .participantType(FunctionParticipantType.RESOURCE_CODE)
                                    .build();
                            // 如果是源 appid 在目标存在，设置为无效
                            MutableObject<Boolean> childDuplicate = new MutableObject<>();
                            childDuplicate.setValue(false);
                            if (this.type == DataType.SOURCE) {
                                if (existResourceCodeAndAppIdMap.getOrDefault(childrenResource.getResourceCode(), Collections.emptySet()).contains(childrenResource.getAppId())) {
                                    childDuplicate.setValue(true);
                                }
                            }
                            // A child is invalid when its parent is invalid or when its own code
                            // and appId already exist in the target. A valid child under a
                            // duplicate parent is still invalid.
                            if (duplicate.getValue() != null && duplicate.getValue() || (childDuplicate.getValue() != null && childDuplicate.getValue())) {
                                childrenParticipant.setValid(false);
                            }
                            // Child nodes go under their parent resource node, not under the
                            // resourceset.
                            inner.add(parentParticipant, childrenParticipant);
                        });
                    }
                }
            });
        }
        // Always CONTINUE, so nodes added here are not cut off by this callback.
        return LevelGraphScanConsumer.Action.CONTINUE;
    }

    /**
     * 租户查询函数.
     */
    @FunctionalInterface
    public interface TenantFunction {
        /**
         * Called once per build with tenantCode and status 1; a null or empty result makes
         * toLevelGraph throw.
         */
        Page<Tenant> page(TenantModel.Request.Query query, Pageable pageable);
    }

    /**
     * 服务包查询函数.
     */
    @FunctionalInterface
    public interface PackageFunction {
        /**
         * Called for the tenant's packages and, through the target functions, for lookups by code
         * and by name; a null page ends that loop.
         */
        Page<ServicePackage> page(ServicePackageModel.Request.Query query, Pageable pageable);
    }

    /**
     * 资源集合查询函数.
     */
    @FunctionalInterface
    public interface ResourcesetFunction {
        /**
         * Called for each id slice, page by page, with the slice's package ids.
         */
        Page<Resourceset> page(ResourcesetModel.Request.Query query, Pageable pageable);
    }

    /**
     * 资源查询函数.
     */
    @FunctionalInterface
    public interface ResourceFunction {
        /**
         * Called for each resourceset id slice and once more, paged, for the target lookup by
         * resource code.
         */
        Page<Resource> page(ResourceModel.Request.Query query, Pageable pageable);
    }

    /**
     * 查询数据函数构建.
     */
    public static class FetchFunctions {

        private TenantFunction tenantFunction;

        private PackageFunction packageFunction;

        private ResourcesetFunction resourcesetFunction;

        private ResourceFunction resourceFunction;

        /**
         * Package-private, so code outside this package builds instances through builder().
         */
        FetchFunctions(TenantFunction tenantFunction, PackageFunction packageFunction, ResourcesetFunction resourcesetFunction, ResourceFunction resourceFunction) {
            this.tenantFunction = tenantFunction;
            this.packageFunction = packageFunction;
            this.resourcesetFunction = resourcesetFunction;
            this.resourceFunction = resourceFunction;
        }

        /**
         * Each call returns a new builder with all four functions unset.
         */
        public static FetchFunctionsBuilder builder() {
            return new FetchFunctionsBuilder();
        }

        public static class FetchFunctionsBuilder {
            private TenantFunction tenantFunction;
            private PackageFunction packageFunction;
            private ResourcesetFunction resourcesetFunction;
            private ResourceFunction resourceFunction;

            FetchFunctionsBuilder() {
            }

            public FetchFunctionsBuilder tenantFunction(TenantFunction tenantFunction) {
                this.tenantFunction = tenantFunction;
                return this;
            }

            public FetchFunctionsBuilder packageFunction(PackageFunction packageFunction) {
                this.packageFunction = packageFunction;
                return this;
            }

            public FetchFunctionsBuilder resourcesetFunction(ResourcesetFunction resourcesetFunction) {
                this.resourcesetFunction = resourcesetFunction;
                return this;
            }

            public FetchFunctionsBuilder resourceFunction(ResourceFunction resourceFunction) {
                this.resourceFunction = resourceFunction;
                return this;
            }

            /**
             * No null checks are made; a function left unset causes a NullPointerException only
             * when toLevelGraph calls it.
             */
            public FetchFunctions build() {
                return new FetchFunctions(tenantFunction, packageFunction, resourcesetFunction, resourceFunction);
            }

            @Override
            public String toString() {
                // Lists the four functions through their own toString results.
                return "FunctionGraphBuilder.FetchFunctions.FetchFunctionsBuilder(tenantFunction=" + this.tenantFunction + ", packageFunction=" + this.packageFunction + ", resourcesetFunction=" + this.resourcesetFunction + ", resourceFunction=" + this.resourceFunction + ")";
            }
        }
    }
}
