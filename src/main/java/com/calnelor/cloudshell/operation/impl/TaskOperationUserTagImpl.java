/*
 * Applies batches of serialized user tags to the database. Each buffer is decoded into a UserTag
 * and dropped if its id is null; the surviving tags are then saved or deleted together inside one
 * transaction selected by the operation type. A tag is saved only when user id, tag name and tag
 * value are all present, while deletion ignores those fields.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.UserTagTaskOperationDataSerialization;
import com.calnelor.dao.UserTagDao;
import com.calnelor.entity.UserTag;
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

@Service("userTagTaskOperation")
public class TaskOperationUserTagImpl implements TaskOperation {
    private static final Logger log = LoggerFactory.getLogger(TaskOperationUserTagImpl.class);

    private final TaskOperationDataSerialization<UserTag> userTagTaskOperationDataSerialization = new UserTagTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;
    @Resource
    private UserTagDao userTagDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.USER_TAG;
    }

    @Override
    public void operate(TaskOperationType type, ByteBuffer data) {
        // Single-buffer calls reuse the batch logic through a one-element list.
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, Collection<ByteBuffer> data) {
        if (null == type || data.isEmpty()) {
            return;
        }
        // Deserialization failures propagate directly, before the try and without the id log.
        final List<UserTag> listUserTags = data.stream()
                .map(userTagTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getId())
                .collect(Collectors.toList());
        // A failure is logged with the batch's ids and rethrown to the caller.
        try {
            // The callback returns null because only its side effects matter.
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // Example: tags (user 1, name, value) and (user 1, name, null value) yield
                        // one saved tag.
                        userTagDao.saveAll(
                                listUserTags.stream().filter(tag ->
                                        null != tag.getUserId()
                                                && null != tag.getTagName()
                                                && null != tag.getTagValue()
                                ).collect(Collectors.toList())
                        );
                        break;
                    case DELETE:
                        // DELETE sends every id-bearing tag, including ones SAVE would have
                        // skipped.
                        userTagDao.deleteAllInBatch(listUserTags);
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // The message lists the set of ids from the id-filtered tags, whichever branch failed.
            log.error(
                    "Data (userTag) synchronization failed, ids: "
                            + JsonUtils.toJson(
                            listUserTags.stream()
                                    .map(UserTag::getId)
                                    .collect(Collectors.toSet())
                    )
            );
            // Only unchecked exceptions reach this catch, so the method needs no throws clause for
            // the rethrow.
            throw e;
        }
    }
}
