/*
 * Saves or deletes role records from serialized task payloads in a single transaction. operate
 * deserializes each payload, drops roles without an id and hands the rest straight to the DAO.
 * Unlike the resource handlers, it takes no locks, keeps duplicates and does no existence lookup.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.RoleTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.RoleDao;
import com.calnelor.entity.Role;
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

@Service("roleTaskOperation")
public class TaskOperationRoleImpl implements TaskOperation {

    private static final Logger log = LoggerFactory.getLogger(TaskOperationRoleImpl.class);

    private final TaskOperationDataSerialization<Role> roleTaskOperationDataSerialization = new RoleTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private RoleDao roleDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.ROLE;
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
        List<Role> listRoles = data.stream().map(roleTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId()).collect(Collectors.toList());
        try {
            // The callback must return a value, hence the null; a type other than SAVE or DELETE
            // commits an empty transaction.
            this.transactionTemplate.execute(status -> {
                        switch (type) {
                            case SAVE:
                                this.roleDao.saveAll(listRoles);
                                break;
                            case DELETE:
                                this.roleDao.deleteAllInBatch(listRoles);
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            // The ids are logged and the exception is rethrown to the caller.
            log.error("Data (role) synchronization failed, ids: " + JsonUtils.toJson(listRoles.stream().map(Role::getId).collect(Collectors.toSet())));
            throw e;
        }
    }
}
