/*
 * Applies SAVE or DELETE to relations between a service package and a resource set, received as
 * serialized buffers. Records lacking either id are dropped, and duplicates of the same id pair
 * are collapsed. Each pair is locked, stored rows are fetched in chunks of 500, and the batch is
 * split into pairs found and pairs not found. SAVE inserts only new pairs and DELETE removes only
 * found pairs, both in one transaction, and the locks are released in a finally block.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.ServiceResourcesetRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.entity.ServiceResourcesetRel;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

@Service(value = "serviceResourcesetTaskOperation")
public class TaskOperationCustomizationServicePackageResourceSetImpl implements TaskOperation {
    private final static Logger log = LoggerFactory.getLogger(TaskOperationCustomizationServicePackageResourceSetImpl.class);

    @Resource
    private ServiceResourcesetRelDao serviceResourcesetRelDao;

    @Resource
    private TransactionTemplate transactionTemplate;

    private final ResourceLocker locker;
    /**
     * Chunk size for the existence lookup, so each findAllByMainInfo call receives at most 500
     * relations.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    private final TaskOperationDataSerialization<ServiceResourcesetRel> serviceResourcesetRelTaskOperationDataSerialization = new ServiceResourcesetRelTaskOperationDataSerialization();

    /**
     * Only the locker comes through the constructor, chosen by the "redisLocker" qualifier; the
     * DAO and transaction template are field-injected.
     */
    public TaskOperationCustomizationServicePackageResourceSetImpl(@Qualifier("redisLocker") final ResourceLocker locker) {
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.CUSTOMIZATION_SERVICE_PACKAGE_RESOURCE_SET;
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

        // Records missing either id are dropped. A TreeSet keyed on "packageId;resourcesetId" then
        // keeps the first record per pair, ordered as strings, so "12;3" sorts before "2;1".
        final List<ServiceResourcesetRel> listServiceResourcesetRel = data.stream()
                .map(serviceResourcesetRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getServicePackageId() && null != rel.getResourcesetId())
                .collect(Collectors.collectingAndThen(Collectors
                                .toCollection(() -> new TreeSet<>(Comparator.comparing(rur -> rur.getServicePackageId() + ";" + rur.getResourcesetId()))),
                        ArrayList::new));

        // lock
        final String[] keys = new String[listServiceResourcesetRel.size()];
        // The two ids are joined with ";", so each pair has a lock of its own: (12, 3) gives "12;3"
        // and (1, 23) gives "1;23".
        for (int i = 0; i < listServiceResourcesetRel.size(); i++) {
            keys[i] = listServiceResourcesetRel.get(i).getServicePackageId() + ";" + listServiceResourcesetRel.get(i).getResourcesetId();
        }

        try {

            // Locking happens inside the try, so unlocks in the finally block runs even if locks
            // throws.
            locker.locks(keys);

            List<ServiceResourcesetRel> alreadyExists = new ArrayList<>(listServiceResourcesetRel.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<ServiceResourcesetRel> page;
            // Offset-slicing loop: 1100 relations give lookups of 500, 500 and 100, and the
            // PageImpl built with the full size ends the loop once the last slice is reached.
            do {
                List<ServiceResourcesetRel> list = listServiceResourcesetRel.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listServiceResourcesetRel.size());

                if (!CollectionUtils.isEmpty(list)) {
                    alreadyExists.addAll(this.serviceResourcesetRelDao.findAllByMainInfo(list));
                }
                pageable = pageable.next();
            } while (page.hasNext());

            // A relation exists when a found row has equal package and resource set ids. The null
            // checks here always pass, because the intake filter already removed records with
            // either id null.
            List<ServiceResourcesetRel> relAlreadyExists = listServiceResourcesetRel.stream()
                    .filter(item -> alreadyExists.stream().anyMatch(e1 ->
                            null != item.getServicePackageId() && item.getServicePackageId().equals(e1.getServicePackageId())
                                    && null != item.getResourcesetId() && item.getResourcesetId().equals(e1.getResourcesetId()))
                    ).collect(Collectors.toList());

            // The complement of the list above, so every deduped relation falls in exactly one of
            // the two lists.
            List<ServiceResourcesetRel> relNotExists = listServiceResourcesetRel.stream()
                    .filter(item -> alreadyExists.stream().noneMatch(e1 ->
                            null != item.getServicePackageId() && item.getServicePackageId().equals(e1.getServicePackageId())
                                    && null != item.getResourcesetId() && item.getResourcesetId().equals(e1.getResourcesetId()))
                    ).collect(Collectors.toList());

            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE writes only pairs with no stored match, so an existing relation is
                        // not saved again.
                        this.serviceResourcesetRelDao.saveAll(relNotExists);
                        break;
                    case DELETE:
                        // DELETE passes the incoming records that matched, not the rows returned
                        // by the lookup, to deleteAllInBatch.
                        this.serviceResourcesetRelDao.deleteAllInBatch(relAlreadyExists);
                        break;
                    default:
                        break;
                }
                return null;
            });

        } catch (Exception e) {
            // Failures log the relation ids and the message, and are rethrown.
            log.error("Data (service package and resourceset relationship) synchronization failed, ids: : " + JsonUtils.toJson(listServiceResourcesetRel.stream().map(ServiceResourcesetRel::getId).collect(Collectors.toSet())));
            log.error(e.getMessage());
            // Rethrown after logging so the caller sees the failure.
            throw e;
        } finally {
            // Releases every key taken above, whether the write succeeded or failed.
            locker.unlocks(keys);
        }
    }
}
