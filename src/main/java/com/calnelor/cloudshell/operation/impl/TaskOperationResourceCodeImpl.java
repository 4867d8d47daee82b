/*
 * Synchronizes resource records from serialized task payloads, either inserting new ones or
 * deleting stored ones. operate deserializes each ByteBuffer, drops entries lacking a code, app id
 * or resource id, and keeps one entry per code and app id pair. It then locks each pair through
 * the injected locker and looks up, in chunks of 500, which pairs already exist. It splits the
 * batch into stored and new entries and runs the save or delete in one transaction. The locks are
 * released in finally whether the work succeeds or fails.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.ResourceTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.ResourceCustomizedDao;
import com.calnelor.dao.ResourceDao;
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

@Service("resourceCodeTaskOperation")
public class TaskOperationResourceCodeImpl implements TaskOperation {

    private static final Logger log = LoggerFactory.getLogger(TaskOperationResourceCodeImpl.class);

    private final TransactionTemplate transactionTemplate;

    private final ResourceDao resourceDao;

    @Resource
    private ResourceCustomizedDao resourceCustomizedDao;

    private final ResourceLocker locker;

    /**
     * Upper bound on the entries sent in one existence query; a batch of 1200 entries is looked up
     * as 500, 500 and 200.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    private final TaskOperationDataSerialization<com.calnelor.entity.Resource> resourceTaskOperationDataSerialization = new ResourceTaskOperationDataSerialization();

    public TaskOperationResourceCodeImpl(final TransactionTemplate transactionTemplate,
                                         final ResourceDao resourceDao,
                                         final @Qualifier("redisLocker") ResourceLocker locker
    ) {
        this.transactionTemplate = transactionTemplate;
        this.resourceDao = resourceDao;
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.RESOURCE_CODE;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Wraps the single payload in a one-element list so it goes through the same filtering,
        // locking and lookup as a batch.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type ends the call before data is read; otherwise data must be non-null, and an
        // empty collection returns without taking any locks.
        if (null == type || data.isEmpty()) {
            return;
        }
        // The TreeSet keeps the first entry for each "code;appId" string and drops later ones, and
        // the resulting list is sorted by that string; two payloads with code "a" and app id 5
        // leave one entry keyed "a;5".
        List<com.calnelor.entity.Resource> listResource = data.stream().map(resourceTaskOperationDataSerialization::deserialize)
                .filter(rel ->
                        StringUtils.isNotEmpty(rel.getResourceCode())
                                && null != rel.getAppId()
                                && null != rel.getResourceId())
                .collect(Collectors
                        .collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(rur -> (rur.getResourceCode() + ";" + rur.getAppId())))),
                                ArrayList::new));
        // Lock keys are the code followed directly by the app id, built in the list's sorted
        // order.
        String[] keys = new String[listResource.size()];
        for (int i = 0; i < listResource.size(); i++) {
            keys[i] = listResource.get(i).getResourceCode() + listResource.get(i).getAppId();
        }
        try {
            // Locking sits inside try, so finally calls unlocks even if locks itself throws.
            this.locker.locks(keys);
            List<com.calnelor.entity.Resource> alreadyExists = new ArrayList<>(listResource.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<com.calnelor.entity.Resource> page;
            // Walks the list 500 at a time: for 1200 entries the pages start at offsets 0, 500 and
            // 1000, and the third PageImpl reports no next page. An empty list gives one empty
            // pass, skips the DAO call and ends the loop.
            do {
                List<com.calnelor.entity.Resource> list = listResource.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listResource.size());
                if (!CollectionUtils.isEmpty(list)) {
                    alreadyExists.addAll(this.resourceCustomizedDao.findAllByAppIdAndResourceCodes(list));
                }
                pageable = pageable.next();
            } while (page.hasNext());
            // Each entry lands in exactly one of the two lists, because the same app id and code
            // test drives both the anyMatch and the noneMatch.
            List<com.calnelor.entity.Resource> resourceAlreadyExists = listResource.stream()
                    .filter(item -> alreadyExists.stream().anyMatch(e1 -> null != item.getAppId()
                            && null != e1.getAppId()
                            && item.getAppId().equals(e1.getAppId())
                            && StringUtils.equals(item.getResourceCode(), e1.getResourceCode()))).collect(Collectors.toList());
            List<com.calnelor.entity.Resource> resourceNotExists = listResource.stream()
                    .filter(item -> alreadyExists.stream().noneMatch(e1 -> null != item.getAppId()
                            && null != e1.getAppId()
                            && item.getAppId().equals(e1.getAppId())
                            && StringUtils.equals(item.getResourceCode(), e1.getResourceCode()))).collect(Collectors.toList());
            this.transactionTemplate.execute(status -> {
                        switch (type) {
                            case SAVE:
                                // Only entries not already stored are saved, and only if they
                                // carry a status, a non-empty name and a type; the rest are
                                // skipped without notice.
                                this.resourceDao.saveAll(resourceNotExists.stream()
                                        .filter(res -> null != res.getStatus()
                                                && StringUtils.isNotEmpty(res.getResourceName())
                                                && null != res.getResourceType())
                                        .collect(Collectors.toList()));
                                break;
                            case DELETE:
                                // Deletes the deserialized entities matched as stored, not the
                                // rows the lookup returned; any other type leaves the database
                                // unchanged, though the lookup has already run.
                                this.resourceDao.deleteAllInBatch(resourceAlreadyExists);
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            // Failures are logged with the affected codes and rethrown to the caller.
            log.error("Data (resources) synchronization failed, codes: : " + JsonUtils.toJson(listResource.stream().map(com.calnelor.entity.Resource::getResourceCode).collect(Collectors.toSet())));
            log.error(e.getMessage());
            throw e;
        } finally {
            this.locker.unlocks(keys);
        }
    }
}
