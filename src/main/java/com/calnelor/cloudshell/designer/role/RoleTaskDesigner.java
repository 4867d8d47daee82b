/*
 * Builds, adjusts and turns into task operations a design scheme that compares roles, resource
 * sets and resources between two data sets of one tenant. doDesign builds a source graph from the
 * remote API fetch functions and a target graph from the local services, then saves the combined
 * scheme as UTF-8 JSON bytes on a CloudshellTaskDesignSchemes record. doAdjust reads those bytes
 * back as a FrontendRoleGraph, merges one adjustment rooted at a participant, and writes the
 * re-rendered JSON over the same record. doGenerateExecutionPlan parses the stored graph again,
 * collects entities and relation rows by participant type, and writes them as operations together
 * with a finish time. The stored scheme bytes are the state shared between these steps, so each
 * step reads what the previous one saved.
 */
package com.calnelor.cloudshell.designer.role;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.resource.ResourceApi;
import com.calnelor.api.global.resource.ResourcesetApi;
import com.calnelor.api.global.user.RoleApi;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.cloudshell.designer.AbstractTaskDesigner;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.role.graph.RoleParameter;
import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.cloudshell.designer.role.graph.builder.RoleGraphBuilder;
import com.calnelor.cloudshell.designer.role.mapstruct.RoleParameterMapper;
import com.calnelor.cloudshell.designer.role.pojo.FrontendRoleGraph;
import com.calnelor.cloudshell.designer.role.pojo.RoleAdjustment;
import com.calnelor.cloudshell.designer.role.utils.AdjustUtils;
import com.calnelor.cloudshell.designer.utils.OperationUtils;
import com.calnelor.cloudshell.mapstruct.ResourceMapper;
import com.calnelor.cloudshell.mapstruct.ResourcesetMapper;
import com.calnelor.cloudshell.operation.serialization.ResourceTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ResourcesetResourceRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.ResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.RoleResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.RoleTaskOperationDataSerialization;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.RoleParticipantType;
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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Registered as a Spring bean; support() ties it to ROLE_SCHEME, and the base class drives
 * doDesign, doAdjust and doGenerateExecutionPlan through the overridden hooks.
 */
@Service
public class RoleTaskDesigner extends AbstractTaskDesigner {

  private static final Logger log = LoggerFactory.getLogger(RoleTaskDesigner.class);

  /**
   * Every save of a scheme record or of operations in this class runs inside a callback of this
   * template.
   */
  private final TransactionTemplate transactionTemplate;
  private final TaskOperationRepository operationRepository;
  private final TenantService tenantService;

  /**
   * Wraps the remote APIs so that a null response or a null result becomes an empty page, and the
   * graph builder gets an empty page instead of null.
   */
  private final RoleGraphBuilder.FetchFunctions sourceFetchFunctions;
  /**
   * Backed directly by the local service page methods, with no null handling of their results.
   */
  private final RoleGraphBuilder.FetchFunctions targetFetchFunctions;

  public RoleTaskDesigner(
      TransactionTemplate transactionTemplate,
      TaskOperationRepository operationRepository,
      TenantService tenantService,
      @Qualifier("cloudShellRoleApi") RoleApi roleApi,
      @Qualifier("cloudShellResourcesetApi") ResourcesetApi resourcesetApi,
      @Qualifier("cloudShellResourceApi") ResourceApi resourceApi,
      RoleService roleService,
      ResourcesetService resourcesetService,
      ResourceService resourceService) {
    this.transactionTemplate = transactionTemplate;
    this.operationRepository = operationRepository;
    this.tenantService = tenantService;
    // The three lambdas share one shape: unwrap ResponseEntity.getResult(), or fall back to
    // Page.empty().
    this.sourceFetchFunctions = RoleGraphBuilder.FetchFunctions.builder()
        .roleFunction((query, pageable) -> {
          final ResponseEntity<Page<Role>> responseEntity = roleApi.page(query, pageable);
          if (responseEntity != null && responseEntity.getResult() != null) {
            return responseEntity.getResult();
          }
          return Page.empty();
        })
        .resourcesetFunction((query, pageable) -> {
          final ResponseEntity<Page<Resourceset>> responseEntity = resourcesetApi.page(query, pageable);
          if (responseEntity != null && responseEntity.getResult() != null) {
            return responseEntity.getResult();
          }
          return Page.empty();
        })
        .resourceFunction((query, pageable) -> {
          final ResponseEntity<Page<Resource>> responseEntity = resourceApi.page(query, pageable);
          if (responseEntity != null && responseEntity.getResult() != null) {
            return responseEntity.getResult();
          }
          return Page.empty();
        })
        .build()
    ;

    this.targetFetchFunctions = RoleGraphBuilder.FetchFunctions.builder()
        .roleFunction(roleService::page)
        .resourcesetFunction(resourcesetService::page)
        .resourceFunction(resourceService::page)
        .build();
  }

  /**
   * Passed as the only quantity threshold to the polymerizer built in doGenerateExecutionPlan,
   * which all five operation kinds share.
   */
  private final int polymerizerSize = 1000;

  /**
   * Stateless serializers kept as static singletons, one per operation target, each paired with
   * its TaskOperationTarget in doGenerateExecutionPlan.
   */
  private static final RoleTaskOperationDataSerialization roleTaskOperationDataSerialization = new RoleTaskOperationDataSerialization();
  private static final ResourcesetTaskOperationDataSerialization resourcesetTaskOperationDataSerialization = new ResourcesetTaskOperationDataSerialization();
  private static final ResourceTaskOperationDataSerialization resourceTaskOperationDataSerialization = new ResourceTaskOperationDataSerialization();
  private static final RoleResourcesetTaskOperationDataSerialization roleResourcesetTaskOperationDataSerialization = new RoleResourcesetTaskOperationDataSerialization();
  private static final ResourcesetResourceRelTaskOperationDataSerialization resourcesetResourceRelTaskOperationDataSerialization = new ResourcesetResourceRelTaskOperationDataSerialization();

  @Override
  public DesignSchemeType support() {
    return DesignSchemeType.ROLE_SCHEME;
  }

  @Override
  protected void doDesign(CloudshellTask task, Progress<DesignScheme<?>> progress) {
    // Both graphs use the tenant found by the task's target tenant code; DataType alone tells the
    // builder which side it is building.
    final Tenant tenant = tenantService.findByCode(task.getTargetTenantCode());
    // Only the source build gets both sets of fetch functions, while the target build below gets
    // just the local ones.
    LevelGraph sourceLevelGraph = loadSourceLevelGraph(tenant);
    LevelGraph targetLevelGraph = RoleGraphBuilder.builder()
        .tenant(tenant)
        .targetFetchFunctions(targetFetchFunctions)
        .type(DataType.TARGET)
        .toLevelGraph();
    final RoleDesignScheme scheme = RoleDesignScheme.builder()
        .source(sourceLevelGraph)
        .target(targetLevelGraph)
        .build();
    // The id is generated before the transaction starts, so the value stays fixed even if the
    // callback body runs more than once.
    final long schemeId = SnowflakeGenerator.id(CloudshellTaskDesignSchemes.class);
      // progress.complete receives the scheme returned from the callback, so it is reported only
      // after the record has been saved.
      progress.complete(transactionTemplate.execute(status -> {
          final CloudshellTaskDesignSchemes schemes = new CloudshellTaskDesignSchemes();
          schemes.setId(schemeId);
          schemes.setTaskId(task.getId());
          schemes.setTarget(support());
          // 0 marks a scheme whose execution plan has not been generated; doGenerateExecutionPlan
          // replaces it with the current time.
          schemes.setFinishTime(0L);
          schemes.setSchemes(scheme.toJsonString().getBytes(StandardCharsets.UTF_8));

          super.getTaskDesignSchemeRepository().save(schemes);
          return scheme;
      }));
  }

  @Override
  protected void doAdjust(CloudshellTaskDesignSchemes schemes, DesignSchemeAdjustment adjustment) {
      // The base class checks the adjustment and casts it to the role type, or throws.
      final RoleDesignSchemeAdjustment roleAdjustment = super.getAdjustmentOrThrow(schemes, adjustment, RoleDesignSchemeAdjustment.class);
      LevelGraph targetGraph;
      // Decoded as UTF-8 to match the encoding used on every save.
      final String targetGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
      try {
          FrontendRoleGraph targetRoleGraph = JsonUtils.fromJson(targetGraphJson, FrontendRoleGraph.class);
          targetGraph = FrontendRoleGraph.parse(targetRoleGraph);
      } catch (Exception e) {
          log.warn("json parse error, json:{}", targetGraphJson, e);
          throw new IllegalArgumentException(e.getMessage(), e);
      }

      // An adjustment without a root participant is rejected before the graph is touched.
      final Optional<RoleParticipant<?>> rootParticipantOptional = roleAdjustment.rootParticipant();
      if (!rootParticipantOptional.isPresent()) {
          String message = "rootParticipant is not present";
          log.info(message);
          throw new IllegalArgumentException(message);
      }
      // The graph's own node is adjusted; a participant that is not in the scheme is refused.
      final RoleParticipant<?> rootParticipant = (RoleParticipant<?>) targetGraph.find(rootParticipantOptional.get())
          .orElseThrow(() -> new IllegalArgumentException(String.format("The participant (%s) is not in the scheme.", rootParticipantOptional.get().getId())));

      // 合并调整
      LevelGraph afterMerged = AdjustUtils.adjust(targetGraph, rootParticipant, adjustment.operation());
      // The merged graph is rendered back into the same frontend form that parse reads, so later
      // adjustments and plan generation read it the same way.
      String json = JsonUtils.toJson(FrontendRoleGraph.render(afterMerged));
      schemes.setSchemes(json.getBytes(StandardCharsets.UTF_8));
      // Only the save runs in the transaction; the parse and merge above run outside it.
      this.transactionTemplate.executeWithoutResult(status -> {
          super.getTaskDesignSchemeRepository().save(schemes);
      });
  }

    /**
     * Builds with DataType.SOURCE, and the builder gets both the remote and the local fetch
     * functions.
     */
    private LevelGraph loadSourceLevelGraph(Tenant sourceTenant) {
        return RoleGraphBuilder.builder()
            .tenant(sourceTenant)
            .sourceFetchFunctions(sourceFetchFunctions)
            .targetFetchFunctions(targetFetchFunctions)
            .type(DataType.SOURCE)
            .toLevelGraph();
    }


    @Override
  protected void doGenerateExecutionPlan(CloudshellTask task, CloudshellTaskDesignSchemes schemes, Progress<?> progress) {
      // Parsed exactly as in doAdjust, and a failure is rethrown as IllegalArgumentException
      // before any operation is built.
      String mergedGraphJson = new String(schemes.getSchemes(), StandardCharsets.UTF_8);
      LevelGraph mergedGraph;
      try {
          FrontendRoleGraph mergedRoleGraph = JsonUtils.fromJson(mergedGraphJson, FrontendRoleGraph.class);
          mergedGraph = FrontendRoleGraph.parse(mergedRoleGraph);
      } catch (Exception e) {
          log.warn("json parse error, json:{}", mergedGraphJson, e);
          throw new IllegalArgumentException(e.getMessage(), e);
      }
    // Filled during the scan and written afterwards as five operation kinds, in this list order.
    final List<Role> roles = new ArrayList<>();
    final List<Resourceset> resourcesets = new ArrayList<>();
    final List<RoleResourcesetRel> roleResourcesetRels = new ArrayList<>();
    final List<Resource> resources = new ArrayList<>();
    final List<ResourcesetResourceRel> resourcesetResourceRels = new ArrayList<>();
    // Only RoleParticipants with a non-null merged parameter and entity, and not excluded,
    // contribute. Every branch returns CONTINUE, so the whole graph is always scanned.
    mergedGraph.scan((parents, participant, inner) -> {
      if (!(participant instanceof RoleParticipant)) {
        return LevelGraphScanConsumer.Action.CONTINUE;
      }
      final RoleParticipant<?> roleParticipant = (RoleParticipant<?>) participant;
      RoleParameter<?> mergedParameter = roleParticipant.getMerged();
      if (mergedParameter == null || roleParticipant.getMergeState() == CloudShellMergeState.EXCLUDE) {
        return LevelGraphScanConsumer.Action.CONTINUE;
      }
      // In every case the entity is either a Map, converted by the matching mapper, or an instance
      // of the entity class; any other type skips the node.
      switch (roleParticipant.getParticipantType()) {
        case ROLE: {
          if (mergedParameter.getEntity() == null) {
            return LevelGraphScanConsumer.Action.CONTINUE;
          }
          Role role;
          if (mergedParameter.getEntity() instanceof Map) {
            role = RoleParameterMapper.INSTANCE.toRole((Map<String, Object>) mergedParameter.getEntity());
          } else if (mergedParameter.getEntity() instanceof Role) {
            role = (Role) mergedParameter.getEntity();
          } else {
            return LevelGraphScanConsumer.Action.CONTINUE;
          }
          roles.add(role);
          break;
        }
        case RESOURCE_SET: {
          if (mergedParameter.getEntity() == null) {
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
          // A resource set is always added, but role links are made only when the set itself is
          // CREATED, one row for each parent that is a RoleParticipant. For example, a created set
          // under two role parents gives two RoleResourcesetRel rows with separate snowflake ids
          // and the same set id.
          resourcesets.add(resourceset);
          if (parents != null && !parents.isEmpty()) {
            parents.forEach(parent -> {
              if (parent instanceof RoleParticipant) {
                final RoleParticipant<Role> parentParticipant = (RoleParticipant<Role>) parent;
                if (roleParticipant.getMergeState() == CloudShellMergeState.CREATED) {
                  // The parent's merged id is used as the role id, so the parent must have a
                  // merged parameter.
                  Long roleId = parentParticipant.getMerged().getId();
                  final RoleResourcesetRel roleResourcesetRel = new RoleResourcesetRel();
                  roleResourcesetRel.setId(SnowflakeGenerator.id(RoleResourcesetRel.class));
                  roleResourcesetRel.setRoleId(roleId);
                  roleResourcesetRel.setResousesetId(mergedParameter.getId());
                  roleResourcesetRels.add(roleResourcesetRel);
                }
              }
            });
          }
          break;
        }
        case RESOURCE_CODE: {
          if (mergedParameter.getEntity() == null) {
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
          // Relations are derived only for CREATED resources. A resource-set parent adds a link
          // row; a resource-code parent sets parentId, so with several code parents the last one
          // scanned wins.
          if (roleParticipant.getMergeState() == CloudShellMergeState.CREATED && parents != null && !parents.isEmpty()) {
            parents.forEach(parent -> {
              if (parent instanceof RoleParticipant) {
                final RoleParticipant<?> parentParticipant = (RoleParticipant<?>) parent;
                if (parentParticipant.getParticipantType() == RoleParticipantType.RESOURCE_SET) {
                  final ResourcesetResourceRel resourceResourcesetRel = new ResourcesetResourceRel();
                  resourceResourcesetRel.setResourcesetId(parentParticipant.getMerged().getId());
                  resourceResourcesetRel.setResourceId(resource.getResourceId());
                  resourcesetResourceRels.add(resourceResourcesetRel);
                } else if (parentParticipant.getParticipantType() == RoleParticipantType.RESOURCE_CODE) {
                  resource.setParentId(parentParticipant.getMerged().getId());
                }
              }
            });
          }
          // Added after the parent wiring so that the parentId set above is part of the stored
          // resource.
          resources.add(resource);
          break;
        }
        default:
          break;
      }
      return LevelGraphScanConsumer.Action.CONTINUE;
    });
    // One polymerizer instance is reused for all five buildOpertions calls below.
    Polymerizer<CloudshellTaskOperation> polymerizer = new Polymerizer<>(
        Collections.singletonList(PolymerizerStrategyFactory.getQuantityThresholdStrategy(polymerizerSize)));
    // All five operation kinds and the finish-time stamp are saved inside one transaction
    // callback: roles, then resource sets, role links, resources, and resource-set links.
    transactionTemplate.executeWithoutResult(status -> {
        OperationUtils.buildOpertions(task.getId(), roles, polymerizer,
                operationRepository::build, roleTaskOperationDataSerialization, TaskOperationTarget.ROLE);
        OperationUtils.buildOpertions(task.getId(), resourcesets, polymerizer,
                operationRepository::build, resourcesetTaskOperationDataSerialization, TaskOperationTarget.RESOURCE_SET);
        OperationUtils.buildOpertions(task.getId(), roleResourcesetRels, polymerizer,
                operationRepository::build, roleResourcesetTaskOperationDataSerialization, TaskOperationTarget.ROLE_RESOURCE_SET);
        OperationUtils.buildOpertions(task.getId(), resources, polymerizer,
                operationRepository::build, resourceTaskOperationDataSerialization, TaskOperationTarget.RESOURCE_CODE);
        OperationUtils.buildOpertions(task.getId(), resourcesetResourceRels, polymerizer,
                operationRepository::build, resourcesetResourceRelTaskOperationDataSerialization, TaskOperationTarget.RESOURCE_SET_RESOURCE_CODE);
        // A non-zero finish time marks that the plan for this scheme has been generated.
        schemes.setFinishTime(System.currentTimeMillis());
        super.getTaskDesignSchemeRepository().save(schemes);
    });
    // Reported only after the transaction callback has returned.
    progress.complete();
  }

  @Override
  public DesignSchemeAdjustment parse(String json) {
    // Wraps the parsed RoleAdjustment so that doAdjust can get it back through
    // getAdjustmentOrThrow as a RoleDesignSchemeAdjustment.
    final RoleAdjustment adjustment = JsonUtils.fromJson(json, RoleAdjustment.class);
    return RoleDesignSchemeAdjustment.builder().adjustment(adjustment).build();
  }

}
