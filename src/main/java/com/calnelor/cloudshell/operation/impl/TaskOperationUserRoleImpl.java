/*
 * Applies batches of serialized role-user relationships to the database. Buffers are decoded into
 * RoleUserRel objects, those with a null id are discarded, and the remainder are saved or deleted
 * in a single transaction. Unlike the user and tag paths, SAVE here applies no further field
 * checks, so both operations act on the same list.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.RoleUserRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.RoleUserRel;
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

@Service("userRoleTaskOperation")
public class TaskOperationUserRoleImpl implements TaskOperation {
    private static final Logger log = LoggerFactory.getLogger(TaskOperationUserRoleImpl.class);

    /**
     * Decoder built directly rather than injected, used once per buffer.
     */
    private final TaskOperationDataSerialization<RoleUserRel> roleUserRelTaskOperationDataSerialization = new RoleUserRelTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;
    @Resource
    private RoleUserRelDao roleUserRelDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.USER_ROLE_REL;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, Collection<ByteBuffer> data) {
        // An empty batch or missing type is a no-op, not an error.
        if (null == type || data.isEmpty()) {
            return;
        }
        // Example: buffers decoding to ids 5, null and 5 give a list of two relations with id 5,
        // both passed to the DAO.
        final List<RoleUserRel> listRoleUserRels = data.stream()
                .map(roleUserRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId())
                .collect(Collectors.toList());
        // A failure is logged with the batch's ids and rethrown to the caller.
        try {
            transactionTemplate.execute(status -> {
                // Switching on a null enum would throw, which the earlier guard rules out.
                switch (type) {
                    case SAVE:
                        // Every id-bearing relation is saved as decoded.
                        roleUserRelDao.saveAll(listRoleUserRels);
                        break;
                    case DELETE:
                        roleUserRelDao.deleteAllInBatch(listRoleUserRels);
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // For the example above the log shows the single id 5, since the set collapses
            // duplicates.
            log.error(
                    "Data (user role relationship) synchronization failed, ids: "
                            + JsonUtils.toJson(
                            listRoleUserRels.stream()
                                    .map(RoleUserRel::getId)
                                    .collect(Collectors.toSet())
                    )
            );
            throw e;
        }
    }
}
