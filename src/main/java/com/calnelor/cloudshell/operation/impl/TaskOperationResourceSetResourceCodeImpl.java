/*
 * Synchronizes the links between resources and resource sets from serialized task payloads, saving
 * new links or deleting stored ones. operate deserializes each payload, drops links missing either
 * id and keeps one link per id pair. It locks each pair and fetches the matching stored links as
 * DTOs, in chunks of 500. It then splits the batch into stored and new links and runs the save or
 * delete in one transaction, releasing the locks in finally.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.ResourcesetResourceRelTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dto.resource.ResourceSetResourceOperationDTO;
import com.calnelor.entity.ResourcesetResourceRel;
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

@Service("ResourceSetResourceTaskOperation")
public class TaskOperationResourceSetResourceCodeImpl implements TaskOperation {

    private static final Logger log = LoggerFactory.getLogger(TaskOperationResourceSetResourceCodeImpl.class);

    @Resource
    private ResourcesetResourceRelDao resourcesetResourceRelDao;

    @Resource
    private TransactionTemplate transactionTemplate;

    private final ResourceLocker locker;

    /**
     * Chunk size for the existence query; 1200 links are looked up as 500, 500 and 200.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    private final TaskOperationDataSerialization<ResourcesetResourceRel> resourcesetResourceRelTaskOperationDataSerialization = new ResourcesetResourceRelTaskOperationDataSerialization();

    public TaskOperationResourceSetResourceCodeImpl(
            final @Qualifier("redisLocker") ResourceLocker locker
    ) {
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.RESOURCE_SET_RESOURCE_CODE;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Wraps the single payload in a one-element list so it takes the same batch path.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(TaskOperationType type, Collection<ByteBuffer> data) {
        // A null type returns before data is read; an empty collection returns before any lock is
        // taken.
        if (null == type || data.isEmpty()) {
            return;
        }
        // Links lacking either id are dropped, and duplicates collapse on the
        // "resourceId;resourcesetId" string, keeping the first; a link with resourceId 7 and
        // resourcesetId 3 sorts under "7;3", and a second copy of it is discarded.
        List<ResourcesetResourceRel> listResourcesetResourceRel = data.stream()
                .map(resourcesetResourceRelTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getResourceId() && null != rel.getResourcesetId())
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(rur -> rur.getResourceId() + ";" + rur.getResourcesetId()))),
                        ArrayList::new
                ));
        String[] keys = new String[listResourcesetResourceRel.size()];
        for (int i = 0; i < listResourcesetResourceRel.size(); i++) {
            // The lock key is the same "resourceId;resourcesetId" pair, so the pair above gives "7;3".
            keys[i] = listResourcesetResourceRel.get(i).getResourceId()
                    + ";" + listResourcesetResourceRel.get(i).getResourcesetId();
        }
        try {
            // Locking sits inside try, so finally runs unlocks even if locks throws.
            this.locker.locks(keys);
            List<ResourceSetResourceOperationDTO> alreadyExists = new ArrayList<>(listResourcesetResourceRel.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<ResourcesetResourceRel> page;
            // Pages through the list 500 at a time until the PageImpl reports no next page; an
            // empty list makes one pass and skips the DAO call.
            do {
                List<ResourcesetResourceRel> list = listResourcesetResourceRel.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listResourcesetResourceRel.size());
                if (!CollectionUtils.isEmpty(list)) {
                    // The DAO receives whole link entities and returns DTOs, which are matched
                    // below only on their resource id and resource set id.
                    alreadyExists.addAll(this.resourcesetResourceRelDao.findAllByMainInfo(list));
                }
                pageable = pageable.next();
            } while (page.hasNext());
            // Each link lands in exactly one of the two lists, since the same pair of equals
            // checks drives both the anyMatch and the noneMatch.
            List<ResourcesetResourceRel> relAlreadyExists = listResourcesetResourceRel.stream()
                    .filter(item -> alreadyExists.stream().anyMatch(e1 -> null != item.getResourceId() && item.getResourceId().equals(e1.getResourceId())
                            && null != item.getResourcesetId() && item.getResourcesetId().equals(e1.getResourcesetId())
                    )).collect(Collectors.toList());
            List<ResourcesetResourceRel> relNotExists = listResourcesetResourceRel.stream()
                    .filter(item -> alreadyExists.stream().noneMatch(e1 -> null != item.getResourceId() && item.getResourceId().equals(e1.getResourceId())
                            && null != item.getResourcesetId() && item.getResourcesetId().equals(e1.getResourcesetId())
                    )).collect(Collectors.toList());
            this.transactionTemplate.execute(status -> {
                        switch (type) {
                            case SAVE:
                                // Every new link is saved, with no field check beyond the two ids
                                // tested during deserialization.
                                this.resourcesetResourceRelDao.saveAll(relNotExists);
                                break;
                            case DELETE:
                                // Deletes the deserialized links that matched a stored pair; any
                                // other type changes nothing, though the lookup has run.
                                this.resourcesetResourceRelDao.deleteAllInBatch(relAlreadyExists);
                                break;
                            default:
                                break;
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            // The batch's entity ids are logged and the exception is rethrown.
            log.error("Data (resource and resourceset relationship) synchronization failed, ids: : " + JsonUtils.toJson(listResourcesetResourceRel.stream().map(ResourcesetResourceRel::getId).collect(Collectors.toSet())));
            log.error(e.getMessage());
            throw e;
        } finally {
            this.locker.unlocks(keys);
        }
    }
}
