/*
 * Applies batches of serialized tenant-to-service-package relationships to the database. Each
 * buffer becomes a TenantServiceRel, records without an id are dropped, and the rest are saved or
 * deleted in one transaction picked by the operation type. The single-buffer overload feeds the
 * collection overload, so both share the same validation, transaction and error logging.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TenantServiceRelTaskOperationDataSerialization;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.entity.TenantServiceRel;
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

@Service("tenantServiceTaskOperation")
public class TaskOperationTenantServiceImpl implements TaskOperation {
    private static final Logger log = LoggerFactory.getLogger(TaskOperationTenantServiceImpl.class);

    private final TaskOperationDataSerialization<TenantServiceRel> tenantServiceRelTaskOperationDataSerialization = new TenantServiceRelTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;
    @Resource
    private TenantServiceRelDao tenantServiceRelDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.TENANT_SERVICE_PACKAGE;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // A singleton list is never empty, so on this path only a null type returns early.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, Collection<ByteBuffer> data) {
        if (null == type || data.isEmpty()) {
            return;
        }
        // Decoding happens outside the try, so its exceptions skip the log below. Example: three
        // buffers, one decoding with a null id, leave a two-element list.
        final List<TenantServiceRel> listTenantServiceRel = data.stream()
                .map(tenantServiceRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId())
                .collect(Collectors.toList());
        // A failure is logged with the batch's ids and rethrown to the caller.
        try {
            // A runtime exception from the callback rolls the batch back and then reaches the
            // catch.
            transactionTemplate.execute(status -> {
                // Types other than SAVE and DELETE match no case and do nothing inside the
                // transaction.
                switch (type) {
                    case SAVE:
                        // SAVE also skips relations missing a tenant id or service package id: of
                        // two relations, one lacking a tenant id, only one is saved.
                        tenantServiceRelDao.saveAll(
                                listTenantServiceRel.stream().filter(rel ->
                                        null != rel.getTenantId()
                                                && null != rel.getServicePackageId()
                                ).collect(Collectors.toList())
                        );
                        break;
                    case DELETE:
                        // DELETE takes the id-filtered list without those field checks.
                        tenantServiceRelDao.deleteAllInBatch(listTenantServiceRel);
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            log.error(
                    "Data (Tenant Service relationship) synchronization failed, ids: "
                            + JsonUtils.toJson(
                            listTenantServiceRel.stream()
                                    .map(TenantServiceRel::getId)
                                    .collect(Collectors.toSet())
                    )
            );
            // execute throws only unchecked exceptions, so this precise rethrow needs no throws
            // clause.
            throw e;
        }
    }
}
