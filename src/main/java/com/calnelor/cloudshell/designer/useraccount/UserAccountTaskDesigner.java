/*
 * Plans the move of users and accounts from a source tenant to a target tenant in two phases.
 * Design pages through the source tenant's users via the remote user API, drops those whose email,
 * username or phone already exists locally, and stores one extra row per remaining user plus a
 * JSON scheme with counters and the role, org, invoice-type and extension switches. Adjustments
 * flip a single row between included and excluded, or change the switches, and rewrite the scheme
 * each time. Plan generation reads the included rows back and turns each into SAVE operations for
 * the account, user, role and org links and tags, flushed in sorted batches of 1000.
 */
package com.calnelor.cloudshell.designer.useraccount;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tenant.TenantApi;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.cloudshell.UserModel;
import com.calnelor.api.model.outside.sellerconfig.MsBusinessObjDTO;
import com.calnelor.api.model.outside.sellerconfig.MsEnumBeanDTO;
import com.calnelor.api.model.outside.sellerconfig.MsGroupTypeDTO;
import com.calnelor.api.self.user.UserApi;
import com.calnelor.api.tenant.outside.sellerconfig.SellerConfigApi;
import com.calnelor.cloudshell.designer.AbstractTaskDesigner;
import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.TaskTenant;
import com.calnelor.cloudshell.designer.useraccount.pojo.ExtendStatus;
import com.calnelor.cloudshell.designer.useraccount.pojo.UserAccountInfo;
import com.calnelor.cloudshell.designer.utils.TaskOperationTargetComparator;
import com.calnelor.cloudshell.operation.serialization.AccountTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.OrgUserRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.RoleUserRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.UserTagTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.UserTaskOperationDataSerialization;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.enums.cloudshell.DesignSchemeType;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.enums.cloudshell.extra.UserAccountTemporaryStatus;
import com.calnelor.feign.tenant.sellerconfig.SellerConfigFeignClient;
import com.calnelor.jooq.tables.pojos.CloudshellTask;
import com.calnelor.jooq.tables.pojos.CloudshellTaskDesignSchemes;
import com.calnelor.jooq.tables.pojos.CloudshellTaskOperation;
import com.calnelor.jooq.tables.pojos.CloudshellUserAccountSchemeExtra;
import com.calnelor.repository.cloudshell.TaskExtrUserAccountSchemeRepository;
import com.calnelor.repository.cloudshell.TaskOperationRepository;
import com.calnelor.utils.iterator.AbstractDataIterator;
import com.calnelor.utils.polymerizer.Polymerizer;
import com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory;
import com.calnelor.utils.progress.Progress;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import io.geewit.web.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 账户迁移设计器.
 */
@Service
public class UserAccountTaskDesigner extends AbstractTaskDesigner {
    private static final Logger log = LoggerFactory.getLogger(UserAccountTaskDesigner.class);
    /**
     * Used both as the page size for fetching remote users and as the batch size at which
     * collected users are filtered and stored, so each page and each stored batch hold at most
     * 1000 users.
     */
    private static final int USER_ACCOUNT_LOAD_SIZE = 1000;

    /**
     * Reaches the source tenant; loadRemoteTenant uses it to resolve the source tenant code to an
     * id and name.
     */
    @Resource(name = "cloudShellTenantApi")
    private TenantApi remoteTenantApi;

    /**
     * Supplies the source tenant's user total and its pages of users to RemoteUserAccountIterator.
     */
    @Resource(name = "cloudShellUserApi")
    private UserApi remoteUserApi;

    /**
     * Reads the extension metadata of the source tenant, while the Feign client below reads the
     * target tenant's, so each side is queried through its own client.
     */
    @Resource(name = "cloudShellSellerConfigApi")
    private SellerConfigApi cloudShellSellerConfigApi;

    @Resource
    private SellerConfigFeignClient sellerConfigApi;

    /**
     * The target tenant is read through tenantDao, roles and orgs through roleDao and orgDao, and
     * accountDao answers which emails, usernames and phones already exist locally.
     */
    @Resource
    private UserDao userDao;

    @Resource
    private AccountDao accountDao;

    @Resource
    private TenantDao tenantDao;

    @Resource
    private RoleDao roleDao;

    @Resource
    private OrgStructDao orgDao;

    /**
     * Stores and reads the per-user extra rows of a scheme: build in design, exclude/include in
     * adjustment, count and iteratorInclude in plan generation.
     */
    @Resource
    private TaskExtrUserAccountSchemeRepository taskExtrUserAccountSchemeRepository;

    @Resource
    private TaskOperationRepository taskOperationRepository;

    /**
     * Wraps design, plan generation and single-account adjustment so the extra rows and the scheme
     * row written by each are committed or rolled back together.
     */
    @Resource
    private TransactionTemplate transactionTemplate;

    /**
     * 操作目标的排序比较器.
     */
    private final TaskOperationTargetComparator taskOperationTargetComparator = new TaskOperationTargetComparator(
            Arrays.asList(
                    TaskOperationTarget.ACCOUNT,
                    TaskOperationTarget.USER,
                    TaskOperationTarget.USER_ROLE_REL,
                    TaskOperationTarget.USER_ORG_REL,
                    TaskOperationTarget.USER_TAG
            ));
    /**
     * One serializer per entity type; each turns an entity into the byte payload stored on a
     * CloudshellTaskOperation of the matching target.
     */
    private final TaskOperationDataSerialization<User> userTaskOperationDataSerialization = new UserTaskOperationDataSerialization();
    private final TaskOperationDataSerialization<Account> accountTaskOperationDataSerialization = new AccountTaskOperationDataSerialization();
    private final TaskOperationDataSerialization<RoleUserRel> roleUserRelTaskOperationDataSerialization = new RoleUserRelTaskOperationDataSerialization();
    private final TaskOperationDataSerialization<UserTag> userTagTaskOperationDataSerialization = new UserTagTaskOperationDataSerialization();
    private final TaskOperationDataSerialization<OrgUserRel> orgUserRelTaskOperationDataSerialization = new OrgUserRelTaskOperationDataSerialization();
    /**
     * Written as both creator id and creator name (and updater on tags) of every link and tag row
     * this designer creates.
     */
    private static final String CLOUD_SHELL_USER_ID = "cloudshell";

    /**
     * 获取设计器支持类型.
     *
     * @return 支持的类型信息
     */
    @Override
    public DesignSchemeType support() {
        // Ties this designer to the user-account scheme type; buildStoreScheme also stamps this
        // value as the stored scheme's target.
        return DesignSchemeType.USER_ACCOUNT_SCHEME;
    }


    /**
     * 账户设计方案创建.
     *
     * @param task     设计的任务
     * @param progress 设计方案的进度
     */
    @Override
    protected void doDesign(CloudshellTask task, Progress<DesignScheme<?>> progress) {

        // Both codes come from the task; the source is resolved remotely and the target locally,
        // and a missing side aborts the design before any data is read.
        final var tenant = new TaskTenant(task.getSourceTenantCode(), task.getTargetTenantCode());

        // 加载源租户的信息，如果远程租户不存在则表示异常
        final var remoteTenant = loadRemoteTenant(tenant)
                .orElseThrow(() -> new IllegalArgumentException(String.format("The source tenant (%s) does not exist.", tenant.getSourceTenantCode())));

        // 加载目标租户的信息，如果本地租户不存在则表示异常
        final var localTenant = loadLocalTenant(tenant)
                .orElseThrow(() -> new IllegalArgumentException(String.format("The target tenant (%s) does not exist.", tenant.getTargetTenantCode())));

        // A fresh scheme starts with all four switches on; doAdjustSwitch can turn them off before
        // the plan is generated.
        final var userAccountInfo = new UserAccountInfo();

        userAccountInfo.setNeedExtend(true);
        userAccountInfo.setNeedOrg(true);
        userAccountInfo.setNeedInvoiceType(true);
        userAccountInfo.setNeedRole(true);

        // 检测两个租户的扩展属性的差异

        final List<MsGroupTypeDTO> localExtends = doCheckExtedDifference(remoteTenant, localTenant, userAccountInfo);

        // The id is generated before any extra row is written, because every extra row carries it
        // as its scheme id and the scheme row is saved only after all users are processed.
        final long schemeId = SnowflakeGenerator.id(CloudshellTaskDesignSchemes.class);

        // The polymerizer collects users until 1000 are held, then hands the whole group to
        // polymerizeUser, so duplicate checks against local accounts run once per group rather
        // than once per user.
        final var polymerizer = new Polymerizer<UserModel.Response.SelfUserDTO>(Collections.singletonList(PolymerizerStrategyFactory.getQuantityThresholdStrategy(USER_ACCOUNT_LOAD_SIZE)));
        // The iterator fetches the user total when it is built, so a failed total query fails the
        // design here; try-with-resources closes the iterator on every path.
        try (final var remoteIterator = new RemoteUserAccountIterator(USER_ACCOUNT_LOAD_SIZE, remoteTenant)) {
            // Progress is sized to the remote total, while polymerizeUser advances it only by the
            // number of users actually stored.
            progress.reset(remoteIterator.size());
            // All extra rows and the final scheme row are written in one transaction, so a failure
            // on any page leaves no partial scheme behind.
            final var scheme = transactionTemplate.execute(status -> {
                while (remoteIterator.hasNext()) {
                    final var remoteUser = remoteIterator.next();

                    // 进来的时候需要过滤账户的邮箱、名称和手机是否已存在，如果存在则进行过滤
                    // 在进行账户名的时候需要过滤，分为批次过滤，也就是针对这批次的数据进行过滤，每批次1000条数据
                    polymerizer.polymerize(remoteUser, users -> polymerizeUser(users, userAccountInfo, schemeId, localExtends, progress));
                }

                // Flushes the last group, which holds fewer than 1000 users when the total is not
                // a multiple of the threshold; without it those users would never be filtered or
                // stored.
                polymerizer.clean(users -> polymerizeUser(users, userAccountInfo, schemeId, localExtends, progress));

                // The scheme is built only after every group has run, because polymerizeUser
                // updates the sync and conflict counters in userAccountInfo while the loop
                // proceeds.
                final var userAccountDesignScheme = new UserAccountDesignScheme(userAccountInfo);
                getTaskDesignSchemeRepository().save(buildStoreScheme(task.getId(), schemeId, userAccountDesignScheme));
                return userAccountDesignScheme;
            });
            progress.complete(scheme);
        } catch (Exception e) {
            // Any checked or runtime failure, including the tenant and metadata errors thrown
            // inside the iterator, surfaces as a RuntimeException wrapping the original.
            throw new RuntimeException(e);
        }
    }

    /**
     * 调整设计行为.
     * <p>
     * 根据账户是否排除的参数进行账户排除与加入的排除的动作
     * 根据是否排除接口的参数进行接口是否排除与加入的动作
     *
     * @param scheme     设计方案
     * @param adjustment 调整的内容
     */
    @Override
    protected void doAdjust(CloudshellTaskDesignSchemes scheme, DesignSchemeAdjustment adjustment) {
        // An adjustment naming an extra user account id targets one row; any other adjustment
        // changes the migration switches of the whole scheme.
        final var infactAdjustment = getAdjustmentOrThrow(scheme, adjustment, UserAccountDesignSchemeAdjustment.class);
        if (infactAdjustment.getExtraUserAccountId().isPresent()) {
            doAdjustUserAccount(scheme, infactAdjustment);
        } else {
            doAdjustSwitch(scheme, infactAdjustment);
        }
    }

    /**
     * 创建执行计划.
     *
     * @param task     任务
     * @param scheme   执行方案
     * @param progress 方案的进度
     */
    @Override
    protected void doGenerateExecutionPlan(CloudshellTask task, CloudshellTaskDesignSchemes scheme, Progress<?> progress) {
        // loadLocalTenant reads only the target code, so no source code is supplied here.
        final var localTenant = loadLocalTenant(new TaskTenant("", task.getTargetTenantCode()))
                .orElseThrow(() -> new IllegalArgumentException(String.format("The target tenant (%s) does not exist.", task.getTargetTenantCode())));
        transactionTemplate.execute((status) -> {
            // Progress is sized from the count of all extra rows of the scheme.
            final var extraSize = taskExtrUserAccountSchemeRepository.count(scheme.getId());
            progress.reset(extraSize);

            // 迭代器当前的数据，根据scheme ID查询迭代器
            final var extraIterator = taskExtrUserAccountSchemeRepository.iteratorInclude(scheme.getId());

            // Operations are gathered up to 1000 and then passed to buildOperations, which sorts
            // and stores each batch.
            final var polymerizer = new Polymerizer<CloudshellTaskOperation>(Collections.singletonList(PolymerizerStrategyFactory.getQuantityThresholdStrategy(1_000)));
            User currentUser = null;

            // The switches are read from the stored scheme, so adjustments made after design
            // decide which link and tag operations are generated.
            final var logicScheme = buildLogicScheme(scheme);
            // One variable holds first the role code-to-id map and then the org code-to-id map;
            // each block sets it back to null after use so the org block never looks up org codes
            // in the role map.
            Map<String, Long> codeIdCache = null;
            // Staging list: each build step appends here and polymerizeOperation then moves its
            // content into the polymerizer and empties it.
            final List<CloudshellTaskOperation> operationsCache = new ArrayList<>(1_000);
            while (extraIterator.hasNext()) {
                final var extra = extraIterator.next();
                // The user returned here carries the freshly generated user id that the role, org
                // and tag operations below point to.
                currentUser = buildUserAndAccountOperation(localTenant, task, extra, operationsCache);
                // 端响应的操作
                polymerizeOperation(operationsCache, polymerizer);

                // 需要角色的ID，因此就需要在角色ID内进行查询
                if (logicScheme.afterMerged().isNeedRole()) {
                    if (Objects.isNull(codeIdCache)) {
                        final var query = RoleModel
                                .Request
                                .Query
                                .builder()
                                .tenantId(localTenant.getId())
                                .attributes(Stream.of("id", "code").collect(Collectors.toSet()))
                                .build();
                        // If two roles share a code the first one read wins, so such a code always
                        // maps to a single role id.
                        codeIdCache = roleDao.findAttributes(query, Sort.unsorted())
                                .stream()
                                .collect(Collectors.toMap(Role::getCode, Role::getId, (r0, r1) -> r0));
                    }
                    // Because the map is cleared after this step, it is queried again from the
                    // database for every extra row.
                    buildRoleRelOperation(localTenant, task, currentUser, extra, codeIdCache, operationsCache);

                    // 端响应的操作
                    polymerizeOperation(operationsCache, polymerizer);
                    codeIdCache = null;
                }

                // 通过组织编号获取ID
                if (logicScheme.afterMerged().isNeedOrg()) {
                    if (Objects.isNull(codeIdCache)) {
                        final var query = OrgModel
                                .Request
                                .Query
                                .builder()
                                .tenantId(localTenant.getId())
                                .attributes(Stream.of("orgId", "orgCode").collect(Collectors.toSet()))
                                .build();
                        // Duplicate org codes keep the first org id read, as with role codes
                        // above.
                        codeIdCache = orgDao.listAttributes(query, Sort.unsorted()).stream().collect(Collectors.toMap(OrgStruct::getOrgCode, OrgStruct::getOrgId, (o0, o1) -> o0));
                    }
                    buildOrgRelOperation(localTenant, task, currentUser, extra, codeIdCache, operationsCache);

                    // 端响应的操作
                    polymerizeOperation(operationsCache, polymerizer);
                    codeIdCache = null;
                }

                // 发票类型标签
                if (logicScheme.afterMerged().isNeedInvoiceType()) {
                    // The invoice and extension switches need no lookup, since both are written as
                    // user tags carrying the values stored on the extra row.
                    buildInvoiceTypeOperation(task, currentUser, extra, operationsCache);
                    // 端响应的操作
                    polymerizeOperation(operationsCache, polymerizer);
                }

                if (logicScheme.afterMerged().isNeedExtend()) {
                    buildExtendOperation(task, currentUser, extra, operationsCache);
                    // 端响应的操作
                    polymerizeOperation(operationsCache, polymerizer);
                }
            }
            // Flushes the operations still held when fewer than 1000 remain after the last row.
            polymerizer.clean(this::buildOperations);

            // A non-zero finish time replaces the 0 set by buildStoreScheme once every operation
            // of the plan has been built.
            scheme.setFinishTime(System.currentTimeMillis());
            getTaskDesignSchemeRepository().save(scheme);
            return null;
        });
        progress.complete();
    }

    @Override
    public DesignSchemeAdjustment parse(String json) {
        // Turns the adjustment JSON into the concrete adjustment type that doAdjust expects.
        return JsonUtils.fromJson(json, UserAccountDesignSchemeAdjustment.class);
    }

    /**
     * Builds the SAVE operations for one account and its user from an extra row and returns the
     * user so the later steps can link to its id.
     */
    private User buildUserAndAccountOperation(TenantInfo localTenant,
                                              CloudshellTask task,
                                              CloudshellUserAccountSchemeExtra extra,
                                              Collection<CloudshellTaskOperation> operations) {
        final var account = new Account();
        // A new account id is generated here and copied onto the user below, which is what links
        // the two rows in the target tenant.
        account.setAccountId(SnowflakeGenerator.id(Account.class));
        account.setTenantId(localTenant.getId());
        account.setEmail(extra.getRemoteAccountEmail());
        account.setTelPhone(extra.getRemoteAccountPhone());
        account.setUsername(extra.getRemoteAccountName());
        account.setPassword(extra.getRemoteAccountPassword());
        account.setSalt(extra.getRemoteAccountSalt());
        // The extra row stores these flags as integers (1 or 0 from buildExtra); any value above 0
        // is read back as true.
        account.setChangePasswordFlag(extra.getRemoteAccountChangePasswordFlag() > 0);
        account.setDoubleAuthFlag(extra.getRemoteAccountDoubleAuthFlag() > 0);
        account.setBindAuthFlag(extra.getRemoteAccountBindAuthFlag() > 0);
        account.setPasswdLength(extra.getRemoteAccountPasswdLength());
        // Every migrated account is written with status 1, whatever its state was in the source
        // tenant.
        account.setStatus(1);
        final var accountOperation = new CloudshellTaskOperation();
        accountOperation.setOperation(TaskOperationType.SAVE);
        accountOperation.setTaskId(task.getId());
        accountOperation.setTarget(TaskOperationTarget.ACCOUNT);
        accountOperation.setData(accountTaskOperationDataSerialization.serialize(account).array());
        operations.add(accountOperation);

        // 构建用户的基础信息
        final var user = new User();
        user.setId(SnowflakeGenerator.id(User.class));
        user.setAccountId(account.getAccountId());
        user.setTenantId(localTenant.getId());
        user.setUserCode(extra.getRemoteUserCode());
        user.setUserNumber(extra.getRemoteUserNumber());
        user.setUserName(extra.getRemoteUserName());
        user.setUserPhone(extra.getRemoteUserPhone());
        user.setUserSex(extra.getRemoteUserSex());
        user.setUserEmailAddr(extra.getRemoteUserEmailAddr());
        user.setUserIdCard(extra.getRemoteUserIdCard());
        user.setUserWorkTel(extra.getRemoteUserWorkTel());
        user.setContactAddr(extra.getRemoteContactAddr());
        user.setSourceType(extra.getRemoteUserSourceType());
        // The stored expiry is a date without time; it becomes midnight of that date in the JVM's
        // default zone before being wrapped in a java.sql.Date.
        final var instant = extra.getRemoteExpiredDate().atStartOfDay(ZoneId.systemDefault()).toInstant();
        user.setExpiredDate(Date.from(instant));
        final var userOperation = new CloudshellTaskOperation();
        userOperation.setOperation(TaskOperationType.SAVE);
        userOperation.setTaskId(task.getId());
        userOperation.setTarget(TaskOperationTarget.USER);
        userOperation.setData(userTaskOperationDataSerialization.serialize(user).array());
        operations.add(userOperation);
        return user;
    }

    /**
     * Creates one role link per distinct local role id matched by the role codes stored on the
     * extra row.
     */
    private void buildRoleRelOperation(TenantInfo localTenant,
                                       CloudshellTask task,
                                       User user,
                                       CloudshellUserAccountSchemeExtra extra,
                                       Map<String, Long> roleIdCache,
                                       Collection<CloudshellTaskOperation> operations) {
        // 获取角色的相关信息
        String roleCodesJosn = extra.getRemoteRoleCodes();

        // The stored JSON is a list of role DTOs, written by buildExtra from the source user's
        // roles or as an empty list.
        var roleCodes = JsonUtils.toList(roleCodesJosn, UserModel.Response.SelfRoleDTO.class);

        // 转换为需要插入的信息
        var userRoleIds = roleCodes.stream()
                .map(r -> roleIdCache.get(r.getRoleCode()))
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .distinct()
                .toArray();
        roleCodesJosn = null;
        roleCodes = null;

        // An empty id array, from no roles or no matches, produces no operation.
        for (var roleId : userRoleIds) {
            // 构建角色的相关信息
            final var rel = new RoleUserRel();
            rel.setId(SnowflakeGenerator.id(RoleUserRel.class));
            rel.setRoleId(roleId);
            rel.setUserId(user.getId());
            rel.setTenantId(localTenant.getId());
            rel.setCreaterId(CLOUD_SHELL_USER_ID);
            rel.setCreaterName(CLOUD_SHELL_USER_ID);
            rel.setCreateTime(new Date(System.currentTimeMillis()));
            final var operation = new CloudshellTaskOperation();
            operation.setOperation(TaskOperationType.SAVE);
            operation.setTaskId(task.getId());
            operation.setTarget(TaskOperationTarget.USER_ROLE_REL);
            operation.setData(roleUserRelTaskOperationDataSerialization.serialize(rel).array());
            operations.add(operation);
        }
    }

    /**
     * Creates one org link per stored org entry whose code exists in the target tenant, carrying
     * over the entry's relation type.
     */
    private void buildOrgRelOperation(TenantInfo localTenant,
                                      CloudshellTask task,
                                      User user,
                                      CloudshellUserAccountSchemeExtra extra,
                                      Map<String, Long> orgIdCache,
                                      Collection<CloudshellTaskOperation> operations) {
        // 构建组织对应的ID

        String orgsJson = extra.getRemoteOrgCodes();
        var orgs = JsonUtils.toList(orgsJson, UserModel.Response.SelfOrgDTO.class);

        orgsJson = null;
        // Unlike roles, entries are not de-duplicated, so the same org code listed twice yields
        // two links.
        for (var org : orgs) {
            final var orgId = orgIdCache.get(org.getOrgCode());
            if (orgId == null) {
                continue;
            }

            final var rel = new OrgUserRel();
            rel.setId(SnowflakeGenerator.id(OrgUserRel.class));
            rel.setOrgStructId(orgId);
            rel.setUserId(user.getId());
            rel.setRelType(org.getRelType());
            rel.setTenantId(localTenant.getId());
            rel.setCreaterId(CLOUD_SHELL_USER_ID);
            rel.setCreaterName(CLOUD_SHELL_USER_ID);
            rel.setCreateTime(new Date(System.currentTimeMillis()));
            final var operation = new CloudshellTaskOperation();
            operation.setOperation(TaskOperationType.SAVE);
            operation.setTaskId(task.getId());
            operation.setTarget(TaskOperationTarget.USER_ORG_REL);
            operation.setData(orgUserRelTaskOperationDataSerialization.serialize(rel).array());
            operations.add(operation);
        }
    }

    /**
     * Writes the extension JSON kept on the extra row, already reduced to group types the target
     * tenant also defines, as a user tag.
     */
    private void buildExtendOperation(CloudshellTask task,
                                      User user,
                                      CloudshellUserAccountSchemeExtra extra,
                                      Collection<CloudshellTaskOperation> operations) {
        final var tag = new UserTag();
        tag.setUserId(user.getId());
        tag.setId(SnowflakeGenerator.id(UserTag.class));
        // buildExtra reads the source user's tag of this same name, so the value keeps its tag
        // name across tenants.
        tag.setTagName("businessExtensionAttribute");
        tag.setTagValue(extra.getRemoteExtend());

        long now = System.currentTimeMillis();
        tag.setCreateTime(new Date(now));
        tag.setUpdateTime(new Date(now));

        tag.setCreaterId(CLOUD_SHELL_USER_ID);
        tag.setUpdaterId(CLOUD_SHELL_USER_ID);
        tag.setUpdaterName(CLOUD_SHELL_USER_ID);
        final var operation = new CloudshellTaskOperation();
        operation.setOperation(TaskOperationType.SAVE);
        operation.setTaskId(task.getId());
        operation.setTarget(TaskOperationTarget.USER_TAG);
        operation.setData(userTagTaskOperationDataSerialization.serialize(tag).array());
        operations.add(operation);
    }

    /**
     * Writes the invoice-type value kept on the extra row as a user tag under the same tag name
     * buildExtra read it from.
     */
    private void buildInvoiceTypeOperation(CloudshellTask task,
                                           User user,
                                           CloudshellUserAccountSchemeExtra extra,
                                           Collection<CloudshellTaskOperation> operations) {
        final var tag = new UserTag();
        tag.setUserId(user.getId());
        tag.setId(SnowflakeGenerator.id(UserTag.class));
        tag.setTagName("invoiceType");
        tag.setTagValue(extra.getRemoteInvoice());

        long now = System.currentTimeMillis();
        tag.setCreateTime(new Date(now));
        tag.setUpdateTime(new Date(now));

        tag.setCreaterId(CLOUD_SHELL_USER_ID);
        tag.setUpdaterId(CLOUD_SHELL_USER_ID);
        tag.setUpdaterName(CLOUD_SHELL_USER_ID);
        final var operation = new CloudshellTaskOperation();
        operation.setOperation(TaskOperationType.SAVE);
        operation.setTaskId(task.getId());
        operation.setTarget(TaskOperationTarget.USER_TAG);
        operation.setData(userTagTaskOperationDataSerialization.serialize(tag).array());
        operations.add(operation);
    }

    /**
     * 账户保存操作集合.
     *
     * @param operations 账户保存操作集合
     * @param polymerizer 聚合器
     */
    private void polymerizeOperation(Collection<CloudshellTaskOperation> operations, Polymerizer<CloudshellTaskOperation> polymerizer) {
        // Each operation may fill the polymerizer to its threshold and trigger buildOperations in
        // the middle of this loop.
        operations.forEach(op -> polymerizer.polymerize(op, this::buildOperations));
        // Clearing the staging list keeps an operation from being handed to the polymerizer a
        // second time by the next step.
        operations.clear();
    }

    /**
     * Copies the batch before sorting so the polymerizer's collection is left unchanged.
     */
    private void buildOperations(Collection<CloudshellTaskOperation> operations) {
        final var operationList = new ArrayList<>(operations);
        // Sorts by target in the order account, user, role link, org link, tag, so within one
        // batch accounts are stored ahead of the users and links that refer to them.
        operationList.sort(taskOperationTargetComparator);
        taskOperationRepository.build(operationList);
    }

    /**
     * 检测租户之间的扩展属性是否一致.
     * <p>
     * 检测的结果标识有下面的三个状态：
     * <ol>
     *     <li>一致</li>
     *     <li>部分一致</li>
     *     <li>不一致</li>
     * </ol>
     *
     * @param remoteTenant  远程租户信息
     * @param localTenant   本地租户信息
     * @param info          账户迁移属性
     * @return 本地的属性扩展
     */
    private List<MsGroupTypeDTO> doCheckExtedDifference(TenantInfo remoteTenant, TenantInfo localTenant, UserAccountInfo info) {
        // 远程租户
        ResponseEntity<List<MsGroupTypeDTO>> remoteResponse = cloudShellSellerConfigApi.queryMetaData(remoteTenant.getId());
        List<MsGroupTypeDTO> remoteGroupTypes = null;
        if (remoteResponse.isSuccess()) {
            remoteGroupTypes = remoteResponse.getResult();
        } else {
            throw new IllegalArgumentException(String.format("Extension permission query error for rental (%s).", remoteTenant.getCode()));
        }

        ResponseEntity<List<MsGroupTypeDTO>> localResponse = sellerConfigApi.queryMetaData(localTenant.getId());
        List<MsGroupTypeDTO> localGroupTypes = null;
        if (localResponse.isSuccess()) {
            localGroupTypes = localResponse.getResult();
        } else {
            throw new IllegalArgumentException(String.format("Extension permission query error for rental (%s).", localTenant.getCode()));
        }

        // The status records how the two tenants' extension definitions compare, while the target
        // list is returned so each user's extension can be reduced against it in buildExtra.
        info.setExtendStatus(compareExtend(remoteGroupTypes, localGroupTypes));

        return localGroupTypes;
    }

    /**
     * 比较租户之间的扩展属性.
     *
     * @param remoteGroupTypes 远程租户的扩展属性
     * @param localGroupTypes  本地租户的扩展属性
     * @return 扩展属性的比较结果
     */
    static ExtendStatus compareExtend(List<MsGroupTypeDTO> remoteGroupTypes, List<MsGroupTypeDTO> localGroupTypes) {
        // The total is the target tenant's group count, and the count grows once for each source
        // group matching some target group, the inner break stopping a group from counting twice.
        int totalCount = localGroupTypes.size();
        int matchCount = 0;

        for (MsGroupTypeDTO remoteGroupType : remoteGroupTypes) {
            for (MsGroupTypeDTO localGroupType : localGroupTypes) {
                if (isGroupTypeMatch(remoteGroupType, localGroupType)) {
                    matchCount++;
                    break;
                }
            }
        }
        // With 2 target groups and 3 source groups, two of which match, the count equals the total
        // but the sizes differ, giving partial consistency; two empty lists give 0 == 0 with equal
        // sizes and thus consistent.
        if (matchCount == totalCount) {
            if (remoteGroupTypes.size() == localGroupTypes.size()) {
                return ExtendStatus.CONSISTENT;
            } else {
                return ExtendStatus.PARTIAL_CONSISTENCY;
            }
        } else if (matchCount > 0) {
            return ExtendStatus.PARTIAL_CONSISTENCY;
        } else {
            return ExtendStatus.INCONSISTENCY;
        }
    }

    /**
     * Two group types match only when object type, field names, display names and every enum
     * value, code and text agree position by position.
     */
    private static boolean isGroupTypeMatch(MsGroupTypeDTO remoteGroupType, MsGroupTypeDTO localGroupType) {
        if (!remoteGroupType.getObjType().equals(localGroupType.getObjType())) {
            return false;
        }

        List<MsBusinessObjDTO> remoteMetaList = remoteGroupType.getMetaList();
        List<MsBusinessObjDTO> localMetaList = localGroupType.getMetaList();

        // Lists are compared by index, so the same fields in a different order count as a
        // mismatch.
        if (remoteMetaList.size() != localMetaList.size()) {
            return false;
        }

        for (int i = 0; i < remoteMetaList.size(); i++) {
            MsBusinessObjDTO remoteMeta = remoteMetaList.get(i);
            MsBusinessObjDTO localMeta = localMetaList.get(i);

            if (!remoteMeta.getFieldDisplayName().equals(localMeta.getFieldDisplayName())
                    || !remoteMeta.getFieldName().equals(localMeta.getFieldName())) {
                return false;
            }

            List<MsEnumBeanDTO> remoteEnumValues = remoteMeta.getFieldEnumValue();
            List<MsEnumBeanDTO> localEnumValues = localMeta.getFieldEnumValue();

            if (remoteEnumValues.size() != localEnumValues.size()) {
                return false;
            }

            for (int j = 0; j < remoteEnumValues.size(); j++) {
                MsEnumBeanDTO remoteEnumValue = remoteEnumValues.get(j);
                MsEnumBeanDTO localEnumValue = localEnumValues.get(j);

                if (!remoteEnumValue.getValue().equals(localEnumValue.getValue())
                        || !remoteEnumValue.getCode().equals(localEnumValue.getCode())
                        || !remoteEnumValue.getText().equals(localEnumValue.getText())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 账户调整.
     *
     * @param storeScheme       存储的方案
     * @param infactAdjustment  调整方案
     */
    private void doAdjustUserAccount(CloudshellTaskDesignSchemes storeScheme, UserAccountDesignSchemeAdjustment infactAdjustment) {
        final var scheme = buildLogicScheme(storeScheme);
        transactionTemplate.execute(s -> {
            if (DesignSchemeAdjustOperation.EXCLUDE == infactAdjustment.operation()) {
                // The id is known to be present, as doAdjust only routes here when it is.
                if (taskExtrUserAccountSchemeRepository.exclude(storeScheme.getId(), infactAdjustment.getExtraUserAccountId().orElse(0L))) {
                    scheme.afterMerged().incrExcludeAccountNum();
                } else {
                    // When the repository reports no change, the transaction is marked
                    // rollback-only, so the scheme save below is undone together with it and the
                    // counter stays as stored.
                    s.setRollbackOnly();
                }
            } else {
                if (taskExtrUserAccountSchemeRepository.include(storeScheme.getId(), infactAdjustment.getExtraUserAccountId().orElse(0L))) {
                    scheme.afterMerged().decrExcludeAccountNum();
                } else {
                    s.setRollbackOnly();
                }
            }

            // The scheme is rebuilt under its existing id and task id, so the save replaces the
            // stored scheme; the finish time goes back to 0 in the rebuilt row.
            final var newStoreScheme = buildStoreScheme(storeScheme.getTaskId(), storeScheme.getId(), scheme);
            getTaskDesignSchemeRepository().save(newStoreScheme);
            return null;
        });
    }

    /**
     * 调整角色、组织、发票类型与扩展属性的迁移开关.
     *
     * @param storeScheme       存储的方案
     * @param infactAdjustment  调整方案
     */
    private void doAdjustSwitch(CloudshellTaskDesignSchemes storeScheme, UserAccountDesignSchemeAdjustment infactAdjustment) {
        final var scheme = buildLogicScheme(storeScheme);
        switch (infactAdjustment.operation()) {
            case EXCLUDE:
                if (infactAdjustment.getNeedRole().isPresent()) {
                    scheme.afterMerged().setNeedRole(false);
                }
                if (infactAdjustment.getNeedOrg().isPresent()) {
                    scheme.afterMerged().setNeedOrg(false);
                }
                if (infactAdjustment.getNeedInvoiceType().isPresent()) {
                    scheme.afterMerged().setNeedInvoiceType(false);
                }
                if (infactAdjustment.getNeedExtend().isPresent()) {
                    scheme.afterMerged().setNeedExtend(false);
                }
                break;

            case INCLUDE:
                if (infactAdjustment.getNeedRole().isPresent()) {
                    scheme.afterMerged().setNeedRole(true);
                }
                if (infactAdjustment.getNeedOrg().isPresent()) {
                    scheme.afterMerged().setNeedOrg(true);
                }
                if (infactAdjustment.getNeedInvoiceType().isPresent()) {
                    scheme.afterMerged().setNeedInvoiceType(true);
                }
                if (infactAdjustment.getNeedExtend().isPresent()) {
                    scheme.afterMerged().setNeedExtend(true);
                }
                break;
            default:
                // Reached for any operation other than EXCLUDE and INCLUDE, leaving the stored
                // scheme unchanged.
                throw new IllegalArgumentException("Unexpected solution operation status.");
        }

        // This save runs without the transaction template, unlike the single-account adjustment.
        final var newStoreScheme = buildStoreScheme(storeScheme.getTaskId(), storeScheme.getId(), scheme);
        getTaskDesignSchemeRepository().save(newStoreScheme);
    }

    /**
     * 加载远程的租户信息.
     *
     * @param tenant 任务的租户
     * @return 远程租户的信息，如果远程租户不存在的时候返回空
     */
    private Optional<TenantInfo> loadRemoteTenant(TaskTenant tenant) {
        // An unsuccessful response is treated as a missing tenant; the code kept is the task's
        // source code, not one read from the response.
        final var response = remoteTenantApi.exist(tenant.getSourceTenantCode());
        if (!response.isSuccess()) {
            return Optional.empty();
        }
        final var remoteTenant = response.getResult();
        return Optional.of(new TenantInfo(remoteTenant.getTenantId(), tenant.getSourceTenantCode(), remoteTenant.getTenantName()));
    }

    /**
     * 加载本地的租户信息.
     *
     * @param tenant 任务的租户
     * @return 本地租户的信息，如果本地租户不存在的时候返回空
     */
    private Optional<TenantInfo> loadLocalTenant(TaskTenant tenant) {
        // A null result from the DAO means the target tenant does not exist.
        final var localTenant = tenantDao.findByTenantCode(tenant.getTargetTenantCode());
        if (localTenant != null) {
            return Optional.of(new TenantInfo(localTenant.getTenantId(), localTenant.getTenantCode(), localTenant.getTenantName()));
        }
        return Optional.empty();
    }

    /**
     * Serialises the logical scheme as UTF-8 JSON into a fresh storage row; the finish time of 0
     * is replaced only when plan generation completes.
     */
    private CloudshellTaskDesignSchemes buildStoreScheme(long taskId, long schemeId, UserAccountDesignScheme scheme) {
        final var storeScheme = new CloudshellTaskDesignSchemes();
        storeScheme.setId(schemeId);
        storeScheme.setTaskId(taskId);
        storeScheme.setTarget(support());
        storeScheme.setFinishTime(0L);
        storeScheme.setSchemes(scheme.toJsonString().getBytes(StandardCharsets.UTF_8));
        return storeScheme;
    }

    private UserAccountDesignScheme buildLogicScheme(CloudshellTaskDesignSchemes storeScheme) {
        // Decodes the UTF-8 bytes written by buildStoreScheme back into the logical scheme,
        // including its switches and counters.
        return new UserAccountDesignScheme(new String(storeScheme.getSchemes(), StandardCharsets.UTF_8));
    }

    /**
     * Copies one source user and its account into an extra row that starts as included, so plan
     * generation can later rebuild both without calling the source tenant again.
     */
    private CloudshellUserAccountSchemeExtra buildExtra(long schemeId, UserModel.Response.SelfUserDTO user, List<MsGroupTypeDTO> localExtends) {
        final var extra = new CloudshellUserAccountSchemeExtra();
        extra.setId(SnowflakeGenerator.id(CloudshellUserAccountSchemeExtra.class));
        extra.setSchemeId(schemeId);
        extra.setStatus(UserAccountTemporaryStatus.INCLUSION);

        // 填充账号的信息
        extra.setRemoteAccountEmail(user.getAccount().getEmail());
        extra.setRemoteAccountName(user.getAccount().getUsername());
        extra.setRemoteAccountPhone(user.getAccount().getTelPhone());
        extra.setRemoteAccountPasswdLength(user.getAccount().getPasswdLength());
        extra.setRemoteAccountPassword(user.getAccount().getPassword());
        extra.setRemoteAccountSalt(user.getAccount().getSalt());
        // The boolean flags become 1 or 0, which buildUserAndAccountOperation turns back into
        // booleans by testing for a value above 0.
        extra.setRemoteAccountBindAuthFlag(user.getAccount().getBindAuthFlag() ? 1 : 0);
        extra.setRemoteAccountChangePasswordFlag(user.getAccount().getChangePasswordFlag() ? 1 : 0);
        extra.setRemoteAccountDoubleAuthFlag(user.getAccount().getDoubleAuthFlag() ? 1 : 0);

        // 用户的相关信息
        extra.setRemoteUserCode(user.getUserCode());
        extra.setRemoteUserName(user.getUserName());
        extra.setRemoteUserEmailAddr(user.getUserEmailAddr());
        extra.setRemoteUserIdCard(user.getUserIdCard());
        extra.setRemoteUserNumber(user.getUserNumber());
        extra.setRemoteUserPhone(user.getUserPhone());
        extra.setRemoteUserSex(user.getUserSex());
        extra.setRemoteContactAddr(user.getContactAddr());
        extra.setRemoteUserSourceType(user.getSourceType());
        extra.setRemoteUserWorkTel(user.getUserWorkTel());

        Instant instant = user.getExpiredDate().toInstant();
        // Expiry and period times are read in the Asia/Shanghai zone; the expiry keeps only the
        // date part and the period time keeps date and time.
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.of("Asia/Shanghai"));
        extra.setRemoteExpiredDate(zonedDateTime.toLocalDate());
        instant = user.getUserPeriodTime().toInstant();
        zonedDateTime = instant.atZone(ZoneId.of("Asia/Shanghai"));
        extra.setRemoteUserPeriodTime(zonedDateTime.toLocalDateTime());

        // Missing org or role lists are stored as an empty JSON list so buildOrgRelOperation and
        // buildRoleRelOperation always have a list to parse.
        extra.setRemoteOrgCodes(user.getOrgs() != null ? JsonUtils.toJson(user.getOrgs()) : "[]");
        extra.setRemoteRoleCodes(user.getRoles() != null ? JsonUtils.toJson(user.getRoles()) : "[]");
        // Takes the first tag named invoiceType; without one, the value comes from a new empty tag
        // DTO.
        extra.setRemoteInvoice(user.getTags().stream()
                .filter(t -> "invoiceType".equals(t.getTagName())).findFirst().orElseGet(UserModel.Response.SelfUserTagDTO::new).getTagValue());

        // 获取用户扩展属性
        final String emptyExtend = "[]";
        // The first businessExtensionAttribute tag gives the JSON; a missing tag or a null value
        // both fall back to the empty list text.
        var extendJson = user.getTags()
                .stream()
                .filter(t -> "businessExtensionAttribute".equals(t.getTagName()))
                .map(t -> {
                    if (Objects.isNull(t.getTagValue())) {
                        return emptyExtend;
                    }
                    return t.getTagValue();
                })
                .findFirst()
                .orElse(emptyExtend);

        List<MsGroupTypeDTO> userExtend;
        // Only non-empty JSON is parsed into group types; the empty list text skips parsing and
        // yields an empty list.
        if (!extendJson.equals(emptyExtend)) {
            userExtend = JsonUtils.fromJson(extendJson, new TypeReference<>() {
            });
        } else {
            userExtend = Collections.emptyList();
        }

        // 只保留本地租户中也存在的扩展属性
        userExtend = intersectExtends(localExtends, userExtend);

        // An extension left empty after the reduction is stored as the empty list text rather than
        // as the serialised empty list.
        if (!userExtend.isEmpty()) {
            extra.setRemoteExtend(JsonUtils.toJson(userExtend));
        } else {
            extra.setRemoteExtend(emptyExtend);
        }


        return extra;
    }

    /**
     * 获取本地和远程的扩展属性的交叉属性集合.
     * @param localExteds   本地的属性扩展
     * @param remoteExtends 远程的属性扩展
     *
     * @return 属性扩展的交叉集合
     */
    public List<MsGroupTypeDTO> intersectExtends(List<MsGroupTypeDTO> localExteds,
                                                 List<MsGroupTypeDTO> remoteExtends) {
        // Keeps the source group types that match some target group, in source order; a source
        // group listed twice is kept twice, and the entries kept are the source objects, not the
        // target ones.
        final List<MsGroupTypeDTO> intersection = new ArrayList<>(localExteds.size());

        for (MsGroupTypeDTO remoteGroupType : remoteExtends) {
            for (MsGroupTypeDTO localGroupType : localExteds) {
                if (isGroupTypeMatch(remoteGroupType, localGroupType)) {
                    intersection.add(remoteGroupType);
                    break;
                }
            }
        }

        return intersection;
    }

    /**
     * Handles one group of up to 1000 source users: flags conflicts, counts them, stores the rest
     * as extra rows and advances progress.
     */
    private void polymerizeUser(Collection<UserModel.Response.SelfUserDTO> users,
                                UserAccountInfo userAccountInfo,
                                long schemeId,
                                List<MsGroupTypeDTO> localExtends,
                                Progress progress) {
        final var extras = filterAccount(users)
                .stream()
                .filter(h -> {
                    // Each user lands in exactly one counter: conflict for users flagged by
                    // filterAccount, sync for the others.
                    if (h.isFilter()) {
                        userAccountInfo.incrConflictAccountNum();
                        return false;
                    } else {
                        userAccountInfo.incrSyncAccountNum();
                        return true;
                    }
                })
                .map(h -> buildExtra(schemeId, h.getUser(), localExtends))
                .collect(Collectors.toList());

        taskExtrUserAccountSchemeRepository.build(extras);
        // Progress advances only by users stored, not by those dropped as conflicts.
        progress.incr(extras.size());
    }


    /**
     * 对账户进行过滤.
     *
     * @param users 用户集合
     * @return 用户过滤信息 {@link UserAccountHolder}
     */
    private Collection<UserAccountHolder> filterAccount(Collection<UserModel.Response.SelfUserDTO> users) {
        // Three passes flag conflicts in turn by email, by username and by phone; each later pass
        // queries only holders not yet flagged, so a user is flagged at most once.
        final var holders = users.stream().map(UserAccountHolder::new).collect(Collectors.toList());

        // The returned values are turned into a map used as a set for lookups; the empty-string
        // values are unused.
        var cache = Arrays.stream(findLocalAccountAttribute(holders,
                h -> h.getUser().getAccount().getEmail(), vs -> accountDao.existEmails(vs)))
                .collect(Collectors.toMap(v -> v, v -> ""));

        for (var holder : holders) {
            // A user with no email is never matched here, since null and empty values are not sent
            // to the query.
            if (cache.containsKey(holder.getUser().getAccount().getEmail())) {
                holder.filter();
            }
        }

        cache = Arrays.stream(findLocalAccountAttribute(holders.stream().filter(h -> !h.isFilter()).collect(Collectors.toList()),
                h -> h.getUser().getAccount().getUsername(), vs -> accountDao.existUsernames(vs)))
                .collect(Collectors.toMap(v -> v, v -> ""));

        for (var holder : holders) {
            if (!holder.isFilter() && cache.containsKey(holder.getUser().getAccount().getUsername())) {
                holder.filter();
            }
        }

        cache = Arrays.stream(findLocalAccountAttribute(holders.stream().filter(h -> !h.isFilter()).collect(Collectors.toList()),
                h -> h.getUser().getAccount().getTelPhone(), vs -> accountDao.existTelPhones(vs)))
                .collect(Collectors.toMap(v -> v, v -> ""));

        for (var holder : holders) {
            if (!holder.isFilter() && cache.containsKey(holder.getUser().getAccount().getTelPhone())) {
                holder.filter();
            }
        }
        return holders;
    }

    /**
     * Collects the distinct non-null, non-empty values from the holders and asks existAction which
     * of them already exist locally.
     */
    private String[] findLocalAccountAttribute(List<UserAccountHolder> accountHolders,
                                               Function<UserAccountHolder, String> attributeAction,
                                               Function<String[], String[]> existAction) {
        // With no holders the query is skipped and nothing exists; holders whose values are all
        // null or empty still reach existAction with an empty array.
        if (accountHolders.isEmpty()) {
            return new String[0];
        }

        final var values = accountHolders.stream()
                .map(attributeAction)
                .filter(Objects::nonNull)
                .filter(u -> !u.isEmpty())
                .distinct()
                .toArray(String[]::new);
        return existAction.apply(values);
    }

    /**
     * 账户及其是否被过滤的状态.
     */
    private static class UserAccountHolder {
        private UserModel.Response.SelfUserDTO user;
        private boolean filtration;

        public UserAccountHolder(UserModel.Response.SelfUserDTO user) {
            this.user = user;
            this.filtration = false;
        }

        public void filter() {
            filtration = true;
        }

        public boolean isFilter() {
            return filtration;
        }

        public UserModel.Response.SelfUserDTO getUser() {
            return user;
        }

    }

    /**
     * 远程的用户迭代器.
     */
    private class RemoteUserAccountIterator extends AbstractDataIterator<UserModel.Response.SelfUserDTO> {
        /**
         * Fetches source users page by page, remembering the id of the last user loaded and
         * passing it with the next request.
         */
        private final TenantInfo tenant;
        private long remoteLastUserId = 0;
        private final int size;

        public RemoteUserAccountIterator(int buffSize, TenantInfo tenant) {
            super(buffSize);
            this.tenant = tenant;
            // The total is read once when the iterator is created, and is what size() returns and
            // doDesign sizes its progress by.
            final var response = remoteUserApi.usersTotal(tenant.getCode());
            if (response.isSuccess()) {
                size = response.getResult();
            } else {
                throw new IllegalStateException("Description Failed to collect statistics on remote users.");
            }
        }

        /**
         * Appends up to limit users to the buffer; when the page is empty the stored last id is
         * left as it was.
         */
        protected void load(List<UserModel.Response.SelfUserDTO> buff, int limit) throws Exception {
            final var response = remoteUserApi.users(tenant.getCode(), remoteLastUserId, limit);
            if (response.isSuccess()) {
                buff.addAll(response.getResult());
                if (!buff.isEmpty()) {
                    remoteLastUserId = buff.get(buff.size() - 1).getUserId();
                }
            } else {
                // An unsuccessful response fails the design, as the count in the constructor does,
                // rather than ending the users early.
                throw new IllegalStateException("Failed to load the remote users.");
            }
        }

        public long size() {
            return size;
        }
    }

    /**
     * Value holder of a tenant's id, code and name; equality and hash use all three fields.
     */
    private static class TenantInfo {
        private long id;
        private String code;
        private String name;

        public TenantInfo(long id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof TenantInfo)) {
                return false;
            }
            TenantInfo that = (TenantInfo) o;
            return getId() == that.getId() &&
                    Objects.equals(getCode(), that.getCode()) &&
                    Objects.equals(getName(), that.getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getId(), getCode(), getName());
        }

        @Override
        public String toString() {
            // Lists code, id and name, for logs and diagnostics.
            return new StringJoiner(", ", TenantInfo.class.getSimpleName() + "[", "]")
                    .add("code='" + code + "'")
                    .add("id=" + id)
                    .add("name='" + name + "'")
                    .toString();
        }
    }

}
