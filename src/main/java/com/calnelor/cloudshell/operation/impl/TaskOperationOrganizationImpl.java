/*
 * Applies SAVE or DELETE to organization structure records received as serialized buffers, inside
 * one transaction. Records without an org id are dropped. SAVE further requires a tenant id, while
 * DELETE passes every remaining record to a batch delete. No locking, existence check or duplicate
 * removal takes place before the write.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.OrgStructTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;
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

@Service(value = "organizationTaskOperation")
public class TaskOperationOrganizationImpl implements TaskOperation {
    private final static Logger log = LoggerFactory.getLogger(TaskOperationOrganizationImpl.class);
    private final TaskOperationDataSerialization<OrgStruct> orgStructTaskOperationDataSerialization = new OrgStructTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private OrgStructDao orgStructDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.ORGANIZATION;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type or an empty batch is a no-op; a null collection would throw here.
        if (null == type || data.isEmpty()) {
            return;
        }

        // Records with a null org id are dropped, so they are neither written nor listed in the
        // failure log.
        final List<OrgStruct> listOrgStruct = data.stream()
                .map(orgStructTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getOrgId())
                .collect(Collectors.toList());
        try {
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE keeps only records with a non-null tenant id, and a record repeated
                        // in the batch is passed to saveAll each time.
                        this.orgStructDao.saveAll(listOrgStruct.stream()
                                .filter(org -> null != org.getTenantId())
                                .collect(Collectors.toList()));
                        break;
                    case DELETE:
                        // DELETE uses every record that has an org id, whether or not its tenant
                        // id is set.
                        this.orgStructDao.deleteAllInBatch(listOrgStruct);
                        break;
                    default:
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // Failures are logged with org ids and rethrown.
            log.error("Data (organization struct) synchronization failed, ids: " + JsonUtils.toJson(listOrgStruct.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet())));
            // Rethrown after logging, once the transaction has rolled back, so the failure reaches
            // the caller.
            throw e;
        }
    }
}
