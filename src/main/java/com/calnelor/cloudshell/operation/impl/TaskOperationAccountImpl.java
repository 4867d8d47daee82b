/*
 * Applies SAVE or DELETE to account records that arrive as serialized buffers. The batch is
 * deserialized and records without an account id are dropped. A lock is then taken on each
 * record's username, phone and email key, stored matches are looked up in chunks of 500, and the
 * batch is split into existing and new accounts by those three fields. The write runs inside one
 * transaction: new accounts are saved once each and existing ones are deleted in a batch. The
 * locks are released in a finally block, whether or not any step fails.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.AccountTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.AccountDao;
import com.calnelor.entity.Account;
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

@Service(value = "accountTaskOperation")
public class TaskOperationAccountImpl implements TaskOperation {
    private final static Logger log = LoggerFactory.getLogger(TaskOperationAccountImpl.class);
    private final TaskOperationDataSerialization<Account> accountTaskOperationDataSerialization = new AccountTaskOperationDataSerialization();
    /**
     * Chunk size for the existence lookup, so each findAllByMainInfo call receives at most 500
     * accounts.
     */
    private static final Integer FIXED_SPLIT_LENGTH = 500;

    private final TransactionTemplate transactionTemplate;

    private final AccountDao accountDao;
    /**
     * Taken over the whole lookup-then-write sequence for the keys built from each account, so the
     * existence check and the write happen while those keys are held.
     */
    private final ResourceLocker locker;

    public TaskOperationAccountImpl(final TransactionTemplate transactionTemplate,
                                    final AccountDao accountDao,
                                    @Qualifier("redisLocker") final ResourceLocker locker) {
        this.transactionTemplate = transactionTemplate;
        this.accountDao = accountDao;
        this.locker = locker;
    }

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.ACCOUNT;
    }

    @Override
    public void operate(final TaskOperationType type, final ByteBuffer data) {
        this.operate(type, Collections.singletonList(data));
    }

    @Override
    public void operate(final TaskOperationType type, final Collection<ByteBuffer> data) {
        // A null type or an empty batch returns before any deserializing or locking; a null
        // collection would throw a NullPointerException here.
        if (null == type || data.isEmpty()) {
            return;
        }

        // Records with a null account id are dropped, and only the survivors are locked, checked,
        // written and listed in the failure log.
        final List<Account> listAccounts = data.stream()
                .map(accountTaskOperationDataSerialization::deserialize)
                .filter(rel -> null != rel.getAccountId())
                .collect(Collectors.toList());

        // lock
        final String[] keys = new String[listAccounts.size()];
        for (int i = 0; i < listAccounts.size(); i++) {
            // The three fields are joined with no separator, and null fields become the text
            // "null". For example username "ab", phone null and email "x" give the key "abnullx".
            keys[i] = listAccounts.get(i).getUsername()
                    + listAccounts.get(i).getTelPhone()
                    + listAccounts.get(i).getEmail();
        }

        try {

            // Locking happens inside the try, so the finally block calls unlocks with every key
            // even if locks itself throws.
            locker.locks(keys);

            List<Account> alreadyExists = new ArrayList<>(listAccounts.size());
            Pageable pageable = Pageable.ofSize(FIXED_SPLIT_LENGTH);
            Page<Account> page;
            // Slices the in-memory list by page offset and size, and builds a PageImpl with the
            // full list size so hasNext reports whether more slices remain. For 1200 accounts the
            // slices cover 0–499, 500–999 and 1000–1199, and the third page ends the loop. An
            // empty list makes one pass and skips the DAO call.
            do {
                List<Account> list = listAccounts.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(list, pageable, listAccounts.size());

                if (!CollectionUtils.isEmpty(list)) {
                    alreadyExists.addAll(this.accountDao.findAllByMainInfo(list));
                }
                pageable = pageable.next();
            } while (page.hasNext());

            // An account counts as existing when any found row has the same username, email and
            // phone. StringUtils.equals treats two nulls as equal, and the two filtered lists
            // together split listAccounts with no overlap.
            List<Account> accountAlreadyExists = listAccounts.stream()
                    .filter(item -> alreadyExists.stream().anyMatch(e1 ->
                            StringUtils.equals(item.getUsername(), e1.getUsername())
                                    && StringUtils.equals(item.getEmail(), e1.getEmail())
                                    && StringUtils.equals(item.getTelPhone(), e1.getTelPhone()))
                    ).collect(Collectors.toList());

            List<Account> accountNotExists = listAccounts.stream()
                    .filter(item -> alreadyExists.stream().noneMatch(e1 ->
                            StringUtils.equals(item.getUsername(), e1.getUsername())
                                    && StringUtils.equals(item.getEmail(), e1.getEmail())
                                    && StringUtils.equals(item.getTelPhone(), e1.getTelPhone()))
                    ).collect(Collectors.toList());

            // Both branches run inside one TransactionTemplate callback, so an exception thrown
            // there rolls the write back before it reaches the catch below.
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE drops accounts whose username, email and phone are all null. It
                        // then collapses duplicates through a TreeSet keyed on
                        // "username;email;telPhone", keeping the first record per key; two
                        // incoming "a;null;1" accounts save only once.
                        this.accountDao.saveAll(accountNotExists.stream()
                                .filter(rel -> null != rel.getUsername() || null != rel.getEmail() || null != rel.getTelPhone())
                                .collect(Collectors.collectingAndThen(Collectors
                                                .toCollection(() -> new TreeSet<>(Comparator.comparing(rur -> rur.getUsername() + ";" + rur.getEmail() + ";" + rur.getTelPhone()))),
                                        ArrayList::new)));
                        break;
                    case DELETE:
                        // DELETE passes the incoming records that matched, not the rows returned
                        // by the lookup, to deleteAllInBatch.
                        this.accountDao.deleteAllInBatch(accountAlreadyExists);
                        break;
                    // Any other type writes nothing, although the lookup has already run while the
                    // locks were held.
                    default:
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // Failures are logged with the account ids and rethrown to the caller.
            log.error("Data (account) synchronization failed, ids: : " + JsonUtils.toJson(listAccounts.stream().map(Account::getAccountId).collect(Collectors.toSet())));
            log.error(e.getMessage());
            // Rethrown after logging so the caller sees the failure; the finally block still
            // releases the locks.
            throw e;
        } finally {
            locker.unlocks(keys);
        }
    }
}
