/*
 * Applies batches of serialized organization-user relationships to the database. Unlike the
 * field-injected handlers, it receives its transaction template and DAO through the constructor,
 * so both are final and fixed at construction. Each buffer is decoded to an OrgUserRel, id-less
 * records are dropped, and the rest are saved or deleted in one transaction according to the
 * operation type.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.OrgUserRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;

import io.geewit.web.utils.JsonUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service("UserOrganizationService")
public class TaskOperationUserOrganizationImpl implements TaskOperation {
    private static final Logger log = LoggerFactory.getLogger(TaskOperationUserOrganizationImpl.class);

    private final TaskOperationDataSerialization<OrgUserRel> orgUserRelTaskOperationDataSerialization = new OrgUserRelTaskOperationDataSerialization();

    private final TransactionTemplate transactionTemplate;
    private final OrgUserRelDao orgUserRelDao;

    public TaskOperationUserOrganizationImpl(TransactionTemplate transactionTemplate,
                                             OrgUserRelDao orgUserRelDao) {
        this.transactionTemplate = transactionTemplate;
        this.orgUserRelDao = orgUserRelDao;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.USER_ORG_REL;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Delegates with a one-element list so single records take the batch path.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        if (null == type || data.isEmpty()) {
            return;
        }
        // The type parameter is not declared final here but is effectively final, so the lambda
        // below may still capture it.
        List<OrgUserRel> listOrgUserRels = data.stream()
                .map(orgUserRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId())
                .collect(Collectors.toList());
        // A failure is logged with the batch's ids and rethrown to the caller.
        try {
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE requires tenant id, user id, org structure id and relation type all
                        // present; a relation missing any one, such as relType, is skipped without
                        // any log.
                        orgUserRelDao.saveAll(
                                listOrgUserRels.stream().filter(rel ->
                                        null != rel.getTenantId()
                                                && null != rel.getUserId()
                                                && null != rel.getOrgStructId()
                                                && null != rel.getRelType()
                                ).collect(Collectors.toList())
                        );
                        break;
                    case DELETE:
                        // DELETE uses every id-bearing relation without checking those four
                        // fields.
                        orgUserRelDao.deleteAllInBatch(listOrgUserRels);
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // Logged ids come from the id-filtered list, so none is null, and records dropped by
            // that id check never appear.
            log.error(
                    "Data (organization user relationship) synchronization failed, ids: "
                            + JsonUtils.toJson(
                            listOrgUserRels.stream()
                                    .map(OrgUserRel::getId)
                                    .collect(Collectors.toSet())
                    )
            );
            // Any rollback has already happened inside execute before this rethrow.
            throw e;
        }
    }
}
