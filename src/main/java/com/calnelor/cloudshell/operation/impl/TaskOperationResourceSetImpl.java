/*
 * Synchronizes resource set records from serialized task payloads, saving new sets or deleting
 * stored ones. operate deserializes each payload, keeps only sets with a non-empty name and an id,
 * and keeps one set per name. It locks each name and asks the DAO which names already exist, in
 * chunks of 500. It then splits the batch by that answer and performs the save or delete inside
 * one transaction, unlocking in finally.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.ResourcesetTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.entity.Resourceset;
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

@Service("resourceSetTaskOperation")
public class TaskOperationResourceSetImpl implements TaskOperation {

    private static final Logger log = LoggerFactory.getLogger(TaskOperationResourceSetImpl.class);

    private final TaskOperationDataSerialization<Resourceset> resourcesetTaskOperationDataSerialization = new ResourcesetTaskOperationDataSerialization();

    /**
     * Chunk size for the name lookup; 1200 sets are queried as 500, 500 and 200 names.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private ResourcesetDao resourcesetDao;

    private final ResourceLocker locker;

    public TaskOperationResourceSetImpl(
            final @Qualifier("redisLocker") ResourceLocker locker
    ) {
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.RESOURCE_SET;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Wraps the single payload in a one-element list so it shares the batch path.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type returns before data is read; an empty collection returns before any lock is
        // taken.
        if (null == type || data.isEmpty()) {
            return;
        }
        // Duplicate names collapse to the first set seen, and the list comes out sorted by name,
        // so two payloads named "x" leave one entry.
        List<Resourceset> listResourceset = data.stream().map(resourcesetTaskOperationDataSerialization::deserialize)
                .filter(rel -> StringUtils.isNotEmpty(rel.getResourcesetName()) && null != rel.getResourcesetId())
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Resourceset::getResourcesetName))), ArrayList::new));
        String[] keys = new String[listResourceset.size()];
        for (int i = 0; i < listResourceset.size(); i++) {
            // The name itself is the lock key, and keys follow the list's sorted order.
            keys[i] = listResourceset.get(i).getResourcesetName();
        }
        try {
            // Locking sits inside try, so finally runs unlocks even when locks throws.
            this.locker.locks(keys);
            List<String> resourcesetAlreadyNames = new ArrayList<>(listResourceset.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<Resourceset> page;
            // Each pass sends up to 500 names to the DAO; the last PageImpl reports no next page,
            // and an empty list makes a single pass with no DAO call.
            do {
                List<Resourceset> list = listResourceset.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listResourceset.size());
                if (!CollectionUtils.isEmpty(list)) {
                    resourcesetAlreadyNames.addAll(this.resourcesetDao.findResourcesetNamesByNames(list.stream().map(Resourceset::getResourcesetName).collect(Collectors.toList())));
                }
                pageable = pageable.next();
            } while (page.hasNext());
            // Existence is exact membership of the name in the returned list, so each set falls
            // into exactly one of the two lists.
            List<Resourceset> resourcesetAlreadyExists = listResourceset.stream()
                    .filter(set -> resourcesetAlreadyNames.contains(set.getResourcesetName())).collect(Collectors.toList());
            List<Resourceset> resourcesetNotExists = listResourceset.stream()
                    .filter(set -> !resourcesetAlreadyNames.contains(set.getResourcesetName())).collect(Collectors.toList());
            this.transactionTemplate.execute(status -> {
                        switch (type) {
                            case SAVE:
                                // New sets are saved only when they carry an app id; the others
                                // are dropped without notice.
                                this.resourcesetDao.saveAll(resourcesetNotExists.stream().filter(res -> null != res.getAppId()).collect(Collectors.toList()));
                                break;
                            case DELETE:
                                // Deletion passes the deserialized sets whose names were found,
                                // and any other type does nothing beyond the lookup.
                                this.resourcesetDao.deleteAllInBatch(resourcesetAlreadyExists);
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            // The failure is logged and rethrown. The locks are released in finally either
            // way.
            log.error("Data (resourceset) synchronization failed, names: : " + JsonUtils.toJson(listResourceset.stream().map(Resourceset::getResourcesetName).collect(Collectors.toSet())));
            log.error(e.getMessage());
            throw e;
        } finally {
            this.locker.unlocks(keys);
        }
    }
}
