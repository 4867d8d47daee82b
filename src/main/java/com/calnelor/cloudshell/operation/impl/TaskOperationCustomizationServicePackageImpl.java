/*
 * Applies SAVE or DELETE to service packages received as serialized buffers, matching them to
 * stored rows by service package code. The batch is deserialized, records lacking a code or id are
 * dropped, and duplicates by code are collapsed. A lock is taken per code, stored codes are
 * fetched in chunks of 500, and the batch is split into codes already present and codes absent. In
 * one transaction SAVE inserts only the absent ones and DELETE removes only the present ones, and
 * the locks are released in a finally block.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.ServicePackageTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.entity.ServicePackage;
import com.calnelor.enums.cloudshell.TaskOperationTarget;
import com.calnelor.enums.cloudshell.TaskOperationType;
import com.calnelor.utils.lock.ResourceLocker;

import io.geewit.web.utils.JsonUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

@Service(value = "servicePackageTaskOperation")
public class TaskOperationCustomizationServicePackageImpl implements TaskOperation {
    private final static Logger log = LoggerFactory.getLogger(TaskOperationCustomizationServicePackageImpl.class);

    @Resource
    private ServicePackageDao servicePackageDao;

    @Resource
    private TransactionTemplate transactionTemplate;

    private final ResourceLocker locker;
    /**
     * Chunk size for the code lookup, so each DAO query receives at most 500 codes.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    private final TaskOperationDataSerialization<ServicePackage> servicePackageTaskOperationDataSerialization = new ServicePackageTaskOperationDataSerialization();

    /**
     * Only the locker comes through the constructor, chosen by the "redisLocker" qualifier; the
     * DAO and transaction template are field-injected.
     */
    public TaskOperationCustomizationServicePackageImpl(@Qualifier("redisLocker") final ResourceLocker locker) {
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE;
    }

    @Override
    public void operate(final TaskOperationType type, final ByteBuffer data) {
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, final Collection<ByteBuffer> data) {
        // A null type or an empty batch returns before any locking.
        if (null == type || data.isEmpty()) {
            return;
        }

        // Records with an empty code or a null id are dropped. A TreeSet keyed on code then keeps
        // the first record per code, and the resulting ArrayList is sorted by code. For example,
        // codes "B", "A", "B" yield [A, B], where B is the first B seen.
        final List<ServicePackage> listServicePackage = data.stream()
                .map(servicePackageTaskOperationDataSerialization::deserialize)
                .filter(rel -> StringUtils.isNotEmpty(rel.getServicePackageCode()) && null != rel.getServicePackageId())
                .collect(Collectors.collectingAndThen(Collectors
                                .toCollection(() -> new TreeSet<>(Comparator.comparing(ServicePackage::getServicePackageCode))),
                        ArrayList::new));

        // lock
        final String[] keys = new String[listServicePackage.size()];
        for (int i = 0; i < listServicePackage.size(); i++) {
            // Codes are unique after the dedupe above, so each key appears once in the array.
            keys[i] = listServicePackage.get(i).getServicePackageCode();
        }

        try {

            // Locking happens inside the try, so unlocks in the finally block runs even if locks
            // throws.
            locker.locks(keys);

            List<String> alreadyCodes = new ArrayList<>(listServicePackage.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<ServicePackage> page;
            // Same offset-slicing loop as the other handlers: 1001 packages give lookups of 500,
            // 500 and 1 code, and an empty list makes one pass with no query.
            do {
                List<ServicePackage> list = listServicePackage.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listServicePackage.size());

                if (!CollectionUtils.isEmpty(list)) {
                    alreadyCodes.addAll(this.servicePackageDao.findServicePackageCodesByServicePackageCodes(list.stream()
                            .map(ServicePackage::getServicePackageCode).collect(Collectors.toList())));
                }
                pageable = pageable.next();
            } while (page.hasNext());

            // A package counts as existing when its code is among the codes returned by the
            // lookups. This list and the next one split the batch with no overlap.
            List<ServicePackage> packageAlreadyExists = listServicePackage.stream().filter(p ->
                    alreadyCodes.contains(p.getServicePackageCode())).collect(Collectors.toList());

            List<ServicePackage> packageNotExists = listServicePackage.stream().filter(p ->
                    !alreadyCodes.contains(p.getServicePackageCode())).collect(Collectors.toList());

            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE writes only packages whose code was not found, so a package already
                        // stored under the same code is left unchanged by this call.
                        this.servicePackageDao.saveAll(packageNotExists);
                        break;
                    case DELETE:
                        // DELETE passes the incoming records, already deduped by code, to
                        // deleteAllInBatch.
                        this.servicePackageDao.deleteAllInBatch(packageAlreadyExists);
                        break;
                    // Other types write nothing, although the lookup has already run while the
                    // locks were held.
                    default:
                        break;
                }
                return null;
            });

        } catch (Exception e) {
            // Failures are logged with the codes and the message, and rethrown.
            log.error("Data (service package) synchronization failed, codes: : " + JsonUtils.toJson(listServicePackage.stream().map(ServicePackage::getServicePackageCode).collect(Collectors.toSet())));
            log.error(e.getMessage());
            // Rethrown after logging the codes and message; the finally block still releases the
            // locks.
            throw e;
        } finally {
            locker.unlocks(keys);
        }
    }
}
