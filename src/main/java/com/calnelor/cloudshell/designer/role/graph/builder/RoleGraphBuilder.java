/*
 * Builds a level graph rooted at a tenant. The graph holds the tenant's roles with status 1, the
 * resource sets linked to those roles, and the resources in each set, with root resources and
 * their direct children. Callers set values through the fluent setters and then call toLevelGraph.
 * That method pages roles, fetches resource sets in batches of role ids, and fetches resources in
 * batches of set ids. It also reads existing role codes and resource code/app id pairs from the
 * target functions, so when the type is SOURCE, items already on the target are marked invalid. A
 * graph scan then attaches sets under roles and resources under sets through addResourcesets and
 * addResources.
 */
package com.calnelor.cloudshell.designer.role.graph.builder;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.RoleParticipantType;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Instances come only from builder(), and every field stays null until its setter is called;
 * toLevelGraph reads tenant, type and targetFetchFunctions without null checks, and reads
 * sourceFetchFunctions only when type is SOURCE.
 */
public class RoleGraphBuilder {

    /**
     * 默认分页大小
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * 默认租户分页大小
     */
    private static final int DEFAULT_TENANT_PAGE_SIZE = 10;

    /**
     * 租户
     */
    private Tenant tenant;

    /**
     * 数据类型
     */
    private DataType type;

    /**
     * 源找数据方法
     */
    private FetchFunctions sourceFetchFunctions;

    /**
     * 目标找数据方法
     */
    private FetchFunctions targetFetchFunctions;

    /**
     * 分页大小
     */
    private Integer pageSize;

    /**
     * 租户分页大小
     */
    private Integer tenantPageSize;

    /**
     * 私有化构造函数
     */
    private RoleGraphBuilder() {
    }

    /**
     * Returns a fresh, empty builder; each call is independent, so values set on one instance
     * never leak into another.
     */
    public static RoleGraphBuilder builder() {
        return new RoleGraphBuilder();
    }

    public RoleGraphBuilder type(DataType type) {
        this.type = type;
        return this;
    }

    public RoleGraphBuilder tenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public RoleGraphBuilder sourceFetchFunctions(FetchFunctions fetchFunctions) {
        this.sourceFetchFunctions = fetchFunctions;
        return this;
    }

    public RoleGraphBuilder targetFetchFunctions(FetchFunctions fetchFunctions) {
        this.targetFetchFunctions = fetchFunctions;
        return this;
    }

    /**
     * The same size is used for every paged query and for every id batch below, so it bounds both
     * the page size requested from each fetch function and how many ids go into one resource-set
     * or resource query.
     */
    public RoleGraphBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public RoleGraphBuilder tenantPageSize(int tenantPageSize) {
        this.tenantPageSize = tenantPageSize;
        return this;
    }

    /**
     * Missing sizes are written back into the fields, so a second call on the same instance reuses
     * the defaults; the graph is rebuilt from fresh queries on every call.
     */
    public LevelGraph toLevelGraph() {

        if (pageSize == null) {
            pageSize = DEFAULT_PAGE_SIZE;
        }

        if (tenantPageSize == null) {
            tenantPageSize = DEFAULT_TENANT_PAGE_SIZE;
        }

        RoleFunction roleFunction;
        ResourcesetFunction resourcesetFunction;
        ResourceFunction resourceFunction;

        // Any type other than SOURCE, including null, selects the target functions for the main
        // queries; the duplicate checks below always query the target functions, whatever the
        // type.
        if (type == DataType.SOURCE) {
            // 源
            roleFunction = sourceFetchFunctions.roleFunction;
            resourcesetFunction = sourceFetchFunctions.resourcesetFunction;
            resourceFunction = sourceFetchFunctions.resourceFunction;
        } else {
            // 目标
            roleFunction = targetFetchFunctions.roleFunction;
            resourcesetFunction = targetFetchFunctions.resourcesetFunction;
            resourceFunction = targetFetchFunctions.resourceFunction;
        }

        // 构建根节点
        RoleParticipant<Tenant> rootParticipant = RoleParticipant.<Tenant>builder()
                .identifier(tenant.getTenantId())
                .name(tenant.getTenantName())
                .code(tenant.getTenantCode())
                .dataType(type)
                .participantType(RoleParticipantType.ROLE)
                .build();

        // The tenant node is the root that every role is attached to and the starting point of the
        // final scan.
        LevelGraph levelGraph = LevelGraph.Builder.anLevelGraph().build(rootParticipant);

        // 构建图 1.查询角色
        Pageable pageable = Pageable.ofSize(pageSize);
        Page<Role> rolePage;
        // 租户下角色ID列表
        Set<Long> roleIds = new HashSet<>();

        // 分页查询角色
        do {
            // 角色分页
            rolePage = roleFunction.page(RoleModel.Request.Query.builder().tenantId(tenant.getTenantId()).status(1).build(), pageable);
            // A null page ends the outer loop through its condition; the pageable only advances
            // inside this branch, so an empty page also stops paging.
            if (rolePage != null && !rolePage.isEmpty()) {
                // 将角色编码提取出来

                Set<String> roleCodes = new HashSet<>();
                // Only the codes of the current source page are checked against the target, so
                // each source page costs one extra paged target query.
                rolePage.forEach(role -> roleCodes.add(role.getCode()));

                // 查询目标角色编码列表
                Page<Role> targetRoles;
                Pageable targetRolePageable = Pageable.ofSize(pageSize);

                // 已经存在的目标角色编码列表
                Set<String> existRoleCodes = new HashSet<>();
                do {
                    // The target query filters by the page's role codes alone, not by tenant, and
                    // asks only for the code attribute, since only codes are compared.
                    targetRoles = targetFetchFunctions.roleFunction.page(RoleModel.Request.Query.builder().roleCodes(roleCodes)
                            .attributes(Stream.of("code").collect(Collectors.toSet()))
                            .build(), targetRolePageable);
                    if (targetRoles != null && !targetRoles.isEmpty()) {
                        existRoleCodes.addAll(targetRoles.stream().map(Role::getCode).collect(Collectors.toSet()));
                        if (targetRoles.hasNext()) {
                            // 下一页
                            targetRolePageable = targetRoles.nextPageable();
                        }
                    }
                } while (targetRoles != null && targetRoles.hasNext());

                // 将角色加入到图中
                rolePage.forEach(role -> {
                    // Duplicates are only flagged for SOURCE data; for example, source codes {A,
                    // B} with A already on the target leave A invalid and B valid.
                    boolean duplicate = false;
                    if (type == DataType.SOURCE) {
                        if (!existRoleCodes.isEmpty()) {
                            if (existRoleCodes.contains(role.getCode())) {
                                duplicate = true;
                            }
                        }
                    }
                    // 下一级的参与人
                    RoleParticipant<Role> roleParticipant = RoleParticipant.<Role>builder()
                            .identifier(role.getId())
                            .name(role.getName())
                            .code(role.getCode())
                            .dataType(type)
                            .participantType(RoleParticipantType.ROLE)
                            .entity(role)
                            .build();

                    if (duplicate) {
                        roleParticipant.setValid(false);
                    }

                    // Collected ids drive the resource-set batches below; being a set, a role id
                    // returned on two pages is batched once.
                    roleIds.add(role.getId());

                    levelGraph.add(rootParticipant, roleParticipant);
                });

                if (rolePage.hasNext()) {
                    // 下一页
                    pageable = rolePage.nextPageable();
                }
            }
        } while (rolePage != null && rolePage.hasNext());

        // 分页分批查询资源集
        Page<Long> roleIdPage;

        // 资源集合
        long totalRoleIds = roleIds.size();
        // Resource sets from all batches are gathered here before grouping, so one role's sets can
        // arrive across several batches and pages.
        List<Resourceset> allResourcesets = new ArrayList<>();

        // 从第一批开始
        pageable = Pageable.ofSize(pageSize);
        // Batches are cut from the role id set by offset; with 250 ids and size 100, offsets 0,
        // 100 and 200 give 100, 100 and 50 ids, and the PageImpl built over the total of 250
        // reports hasNext until the last batch. With no roles, one query still runs with an empty
        // id list.
        do {
            // 查询一批角色ID
            List<Long> content = roleIds.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
            // 角色Id分页
            roleIdPage = new PageImpl<>(content, pageable, totalRoleIds);

            // 查询数据
            // Every page of the batch's result is read.
            Pageable resourcesetPageable = Pageable.ofSize(pageSize);
            Page<Resourceset> resourcesetPage;
            do {
                // Only the root and relatedRoleId attributes are requested, since grouping needs
                // the role link and the graph nodes need the rest.
                resourcesetPage = resourcesetFunction.page(ResourcesetModel.Request.Query.builder()
                                .roleIds(content)
                                .attributes(Stream.of("root", "relatedRoleId").collect(Collectors.toSet()))
                                .build(),
                        resourcesetPageable);

                // The inner loop follows the result's own paging for this batch, so a batch of 100
                // role ids can yield many pages of sets.
                if (resourcesetPage != null && !resourcesetPage.isEmpty()) {
                    allResourcesets.addAll(resourcesetPage.getContent());
                    if (resourcesetPage.hasNext()) {
                        resourcesetPageable = resourcesetPage.nextPageable();
                    }
                }
            } while (resourcesetPage != null && resourcesetPage.hasNext());
            if (roleIdPage.hasNext()) {
                // 下一页
                pageable = roleIdPage.nextPageable();
            }
        } while (roleIdPage.hasNext());

        // 角色对应的资源集
        Map<Long, List<Resourceset>> roleResourcesetMap = allResourcesets.stream().collect(Collectors.groupingBy(Resourceset::getRelatedRoleId));

        // 分页分批查询资源
        Page<Long> resourcesetIdPage;

        // 资源集合
        Set<Long> resourcesetIds = allResourcesets.stream().map(Resourceset::getResourcesetId).collect(Collectors.toSet());
        // Set ids are deduplicated before batching, so a set returned for several roles is queried
        // once for resources.
        long totalResourcesetIds = resourcesetIds.size();
        List<Resource> allResources = new ArrayList<>();

        // 从第一批开始
        pageable = Pageable.ofSize(pageSize);
        do {
            // Same offset slicing as for role ids; the set's iteration order is stable here
            // because it is not changed while batching.
            List<Long> content = resourcesetIds.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
            // 资源集ID分页
            resourcesetIdPage = new PageImpl<>(content, pageable, totalResourcesetIds);

            // 查询数据
            // Every page of the batch's result is read.
            Pageable resourcePageable = Pageable.ofSize(pageSize);
            Page<Resource> resourcePage;
            do {
                // The batch list is copied into a HashSet because the resource query takes a set
                // of ids.
                resourcePage = resourceFunction.page(ResourceModel.Request.Query.builder()
                                .resourcesetIds(new HashSet<>(content))
                                .attributes(Stream.of("root", "resourcesetId").collect(Collectors.toSet()))
                                .build(),
                        resourcePageable);

                if (resourcePage != null && !resourcePage.isEmpty()) {
                    allResources.addAll(resourcePage.getContent());
                    if (resourcePage.hasNext()) {
                        resourcePageable = resourcePage.nextPageable();
                    }
                }
            } while (resourcePage != null && resourcePage.hasNext());
            if (resourcesetIdPage.hasNext()) {
                // 下一页
                pageable = resourcesetIdPage.nextPageable();
            }
        } while (resourcesetIdPage.hasNext());

        // Resources are grouped by their set id so addResources can fetch one set's resources by
        // key; as above, a null set id would make grouping throw.
        Map<Long, List<Resource>> resourcesetResourceMap = allResources.stream().collect(Collectors.groupingBy(Resource::getResourcesetId));

        // Every resource code seen on this side is sent in one paged target query to learn which
        // code and app id pairs already exist there.
        Set<String> resourceCodes = allResources.stream().map(Resource::getResourceCode).collect(Collectors.toSet());
        Map<String, Set<Long>> existResourceCodeAndAppIdMap = new HashMap<>();

        // 获取目标端已经存在的资源集合
        Pageable targetResourcePageable = Pageable.ofSize(pageSize);
        Page<Resource> targetResources;
        do {
            // The target query runs whatever the type, but its result only affects validity when
            // the type is SOURCE.
            targetResources = targetFetchFunctions.resourceFunction.page(ResourceModel.Request.Query.builder()
                            .resourceCodes(resourceCodes)
                            .attributes(Stream.of("resourceCode", "appId").collect(Collectors.toSet())).build(),
                    targetResourcePageable);

            if (targetResources != null && !targetResources.isEmpty()) {
                targetResources.forEach(targetResource -> {
                    // A code maps to every app id found for it; for example, target rows (X, 1)
                    // and (X, 2) give X to {1, 2}, so a source resource X with app 3 is not a
                    // duplicate.
                    if (existResourceCodeAndAppIdMap.get(targetResource.getResourceCode()) == null) {
                        existResourceCodeAndAppIdMap
                                .put(targetResource.getResourceCode(), Stream.of(targetResource.getAppId()).collect(Collectors.toSet()));
                    } else {
                        existResourceCodeAndAppIdMap.get(targetResource.getResourceCode()).add(targetResource.getAppId());
                    }
                });

                if (targetResources.hasNext()) {
                    // 下一页
                    targetResourcePageable = targetResources.nextPageable();
                }
            }
        } while (targetResources != null && targetResources.hasNext());

        // Resource set nodes are created only inside this scan, so they reach addResources only if
        // the scan visits nodes added while it runs; a null or foreign node returns OVER, and a
        // node without a type returns CONTINUE.
        levelGraph.scan(rootParticipant, (parent, participant, inner) -> {
            if (participant == null) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            if (!(participant instanceof RoleParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }

            RoleParticipant<?> roleParticipant = (RoleParticipant<?>) participant;

            if (roleParticipant.getParticipantType() == null) {
                return LevelGraphScanConsumer.Action.CONTINUE;
            }

            // Role nodes get their resource sets and set nodes get their resources; resource nodes
            // fall through to CONTINUE and add nothing.
            if (roleParticipant.getParticipantType() == RoleParticipantType.ROLE) {
                return addResourcesets(roleResourcesetMap, (RoleParticipant<Role>) roleParticipant, levelGraph);
            }

            if (roleParticipant.getParticipantType() == RoleParticipantType.RESOURCE_SET) {
                return addResources(resourcesetResourceMap, existResourceCodeAndAppIdMap, (RoleParticipant<Resourceset>) roleParticipant, levelGraph);
            }
            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        return levelGraph;
    }

    /**
     * Looks up the resource sets grouped under the participant's identifier and adds each as a
     * child node of that participant; a missing or empty list adds nothing, and the result is
     * always CONTINUE.
     */
    private LevelGraphScanConsumer.Action addResourcesets(Map<Long, List<Resourceset>> roleResourcesetMap,
                                                          RoleParticipant<Role> participant, LevelGraph inner) {
        Long id = participant.identifier();
        List<Resourceset> resourcesets = roleResourcesetMap.get(id);

        if (resourcesets != null && !resourcesets.isEmpty()) {
            resourcesets.forEach(resourceset -> {
                RoleParticipant<Resourceset> resourcesetParticipant = RoleParticipant.<Resourceset>builder()
                        .identifier(resourceset.getResourcesetId())
                        .name(resourceset.getResourcesetName())
                        .code(resourceset.getResourcesetCode())
                        .dataType(type)
                        .participantType(RoleParticipantType.RESOURCE_SET)
                        .entity(resourceset)
                        .build();

                // Set nodes carry no validity flag of their own; only roles and resources are
                // checked against the target.
                inner.add(participant, resourcesetParticipant);
            });
        }
        return LevelGraphScanConsumer.Action.CONTINUE;
    }

    /**
     * Adds the set's root resources under the set node and each root's direct children under that
     * root, marking them invalid for SOURCE data when their code and app id already exist on the
     * target; it always returns CONTINUE.
     */
    private LevelGraphScanConsumer.Action addResources(Map<Long, List<Resource>> resourcesetResourceMap,
                                                       Map<String, Set<Long>> existResourceCodeAndAppIdMap,
                                                       RoleParticipant<Resourceset> participant, LevelGraph inner) {
        Long resourcesetId = participant.identifier();
        List<Resource> resources = resourcesetResourceMap.get(resourcesetId);

        if (resources != null && !resources.isEmpty()) {
            // A null parent id is grouped under 0 so groupingBy gets no null key, which puts
            // null-parent and zero-parent resources in one group.
            Map<Long, List<Resource>> resourceChildrenMap = resources.stream().collect(Collectors.groupingBy(r -> {
                return r.getParentId() == null ? 0L : r.getParentId();
            }));

            resources.forEach(resource -> {
                // Only resources with a null or 0 parent become top-level nodes; a resource whose
                // parent is itself a child, or is not in this set, is never added.
                if (resource.getParentId() == null || resource.getParentId() == 0L) {
                    RoleParticipant<Resource> parentParticipant = RoleParticipant.<Resource>builder()
                            .identifier(resource.getResourceId())
                            .code(resource.getResourceCode())
                            .name(resource.getResourceName())
                            .appId(resource.getAppId())
                            .dataType(type)
                            .participantType(RoleParticipantType.RESOURCE_CODE)
                            .entity(resource)
                            .build();

                    // A mutable holder is used because the flag is set here and read inside the
                    // nested children lambda, where a plain local would not compile.
                    MutableObject<Boolean> duplicate = new MutableObject<>();
                    duplicate.setValue(false);

                    if (type == DataType.SOURCE) {
                        // A code missing from the target map falls back to an empty set, so
                        // contains is false and the resource stays valid.
                        if (existResourceCodeAndAppIdMap.getOrDefault(resource.getResourceCode(), Collections.emptySet())
                                .contains(resource.getAppId())) {
                            duplicate.setValue(true);
                        }
                    }

                    if (duplicate.getValue() != null && duplicate.getValue()) {
                        parentParticipant.setValid(false);
                    }

                    inner.add(participant, parentParticipant);

                    // Children come from the parent-id grouping built above, restricted to
                    // resources of the same set.
                    List<Resource> childrenResources = resourceChildrenMap.get(resource.getResourceId());
                    if (childrenResources != null && !childrenResources.isEmpty()) {
                        childrenResources.forEach(childrenResource -> {
                            RoleParticipant<Resource> childrenParticipant = RoleParticipant.<Resource>builder()
                                    .identifier(childrenResource.getResourceId())
                                    .code(childrenResource.getResourceCode())
                                    .name(childrenResource.getResourceName())
                                    .appId(childrenResource.getAppId())
                                    .dataType(type)
                                    .participantType(RoleParticipantType.RESOURCE_CODE)
                                    .entity(childrenResource)
                                    .build();

                            MutableObject<Boolean> childDuplicate = new MutableObject<>();
                            childDuplicate.setValue(false);

                            if (type == DataType.SOURCE) {
                                if (existResourceCodeAndAppIdMap.getOrDefault(childrenResource.getResourceCode(), Collections.emptySet())
                                        .contains(childrenResource.getAppId())) {
                                    childDuplicate.setValue(true);
                                }
                            }

                            // A child is invalid if its own pair exists on the target or its
                            // parent was marked invalid; for example, a valid child under an
                            // invalid root is still marked invalid.
                            if ((duplicate.getValue() != null && duplicate.getValue()) || (childDuplicate.getValue() != null && childDuplicate.getValue())) {
                                childrenParticipant.setValid(false);
                            }

                            inner.add(parentParticipant, childrenParticipant);
                        });
                    }

                }
            });

        }
        return LevelGraphScanConsumer.Action.CONTINUE;
    }

    /**
     * 查询接口
     */
    @FunctionalInterface
    public interface ResourceFunction {

        /**
         * Returns one page of resources for the query; a null result ends the calling loop, and a
         * page's nextPageable is used to request the following one.
         */
        Page<Resource> page(ResourceModel.Request.Query query, Pageable pageable);
    }

    /**
     * 查询接口
     */
    @FunctionalInterface
    public interface ResourcesetFunction {
        /**
         * Same paging contract as the resource query, for resource sets filtered by related role
         * ids.
         */
        Page<Resourceset> page(ResourcesetModel.Request.Query query, Pageable pageable);
    }

    /**
     * 查询接口
     */
    @FunctionalInterface
    public interface RoleFunction {
        /**
         * Same paging contract, for roles filtered by tenant and status or by role codes.
         */
        Page<Role> page(RoleModel.Request.Query query, Pageable pageable);
    }

    /**
     * 查询映射
     */
    @Builder
    public static class FetchFunctions {
        /**
         * These fields are read directly by the outer class, which nested-class access allows;
         * instances are built through the generated builder.
         */
        private RoleFunction roleFunction;
        private ResourcesetFunction resourcesetFunction;
        private ResourceFunction resourceFunction;
    }
}
