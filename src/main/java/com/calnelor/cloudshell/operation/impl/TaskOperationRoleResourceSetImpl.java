/*
 * Saves or deletes links between roles and resource sets from serialized task payloads in one
 * transaction. operate deserializes each payload and keeps only links with an id. SAVE further
 * requires both linked ids, while DELETE takes every remaining link. There is no lock, no
 * deduplication and no existence lookup, and failures are logged with the ids and rethrown.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.RoleResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;

import io.geewit.web.utils.JsonUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service("roleResourceSetTaskOperation")
public class TaskOperationRoleResourceSetImpl implements TaskOperation {

    private static final Logger log = LoggerFactory.getLogger(TaskOperationRoleResourceSetImpl.class);

    private final TaskOperationDataSerialization<RoleResourcesetRel> roleResourcesetRelTaskOperationDataSerialization = new RoleResourcesetTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private RoleResourcesetRelDao roleResourcesetRelDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.ROLE_RESOURCE_SET;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Wraps the single payload in a one-element list so it takes the batch path.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type returns before data is read; an empty collection does nothing.
        if (null == type || data.isEmpty()) {
            return;
        }
        // Deserialization runs outside try, so a payload that fails to decode propagates without
        // the error log below.
        List<RoleResourcesetRel> listRoleResourcesetRel = data.stream()
                .map(roleResourcesetRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId()).collect(Collectors.toList());
        try {
            this.transactionTemplate.execute(status -> {
                        switch (type) {
                            case SAVE:
                                // Saving requires a role id and a getResousesetId value, and links
                                // lacking either are skipped without notice.
                                this.roleResourcesetRelDao.saveAll(listRoleResourcesetRel.stream()
                                        .filter(rel -> null != rel.getRoleId() && null != rel.getResousesetId())
                                        .collect(Collectors.toList()));
                                break;
                            case DELETE:
                                // Every link with an id is passed to the batch delete, whether or
                                // not its role and resource set ids are set; any other type
                                // commits an empty transaction.
                                this.roleResourcesetRelDao.deleteAllInBatch(listRoleResourcesetRel);
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            // The ids are logged and the exception is rethrown to the caller.
            log.error("Data (role resourceset) synchronization failed, ids: " + JsonUtils.toJson(listRoleResourcesetRel.stream().map(RoleResourcesetRel::getId).collect(Collectors.toSet())));
            throw e;
        }
    }
}
