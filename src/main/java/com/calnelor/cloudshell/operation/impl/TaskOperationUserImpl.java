/*
 * Applies batches of serialized user records to the database by decoding each buffer, dropping
 * users without an id, and saving or deleting the rest in one transaction. A user is saved only
 * when it has a tenant id and at least one of name, phone or email; deletes ignore those fields.
 * Dependencies are field-injected by Spring, while the serializer is a plain per-instance object
 * reused on every call.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.UserTaskOperationDataSerialization;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.User;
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

@Service("userTaskOperation")
public class TaskOperationUserImpl implements TaskOperation {
    private static final Logger log = LoggerFactory.getLogger(TaskOperationUserImpl.class);

    private final TaskOperationDataSerialization<User> userTaskOperationDataSerialization = new UserTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;
    @Resource
    private UserDao userDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.USER;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type or empty batch returns before decoding or opening a transaction.
        if (null == type || data.isEmpty()) {
            return;
        }
        // Only users with a non-null id go on to either branch and to the failure log.
        final List<User> listUsers = data.stream()
                .map(userTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId())
                .collect(Collectors.toList());
        // A failure is logged with the batch's ids and rethrown to the caller.
        try {
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // Example: a user with a phone and tenant id but no name or email is
                        // saved; one with a name but no tenant id is skipped.
                        userDao.saveAll(
                                listUsers.stream().filter(rel ->
                                        (null != rel.getUserName()
                                                || null != rel.getUserPhone()
                                                || null != rel.getUserEmailAddr())
                                                && null != rel.getTenantId()
                                ).collect(Collectors.toList())
                        );
                        break;
                    case DELETE:
                        // Deletes every id-bearing user regardless of name, phone, email or
                        // tenant.
                        userDao.deleteAllInBatch(listUsers);
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // Ids are collected into a set, so duplicates in the batch appear once, and they
            // include users the SAVE filter skipped.
            log.error(
                    "Data (user) synchronization failed, ids: "
                            + JsonUtils.toJson(
                            listUsers.stream()
                                    .map(User::getId)
                                    .collect(Collectors.toSet())
                    )
            );
            throw e;
        }
    }
}
