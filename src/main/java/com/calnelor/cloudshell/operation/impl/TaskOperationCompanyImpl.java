/*
 * Applies SAVE or DELETE to company records delivered as serialized buffers, inside a single
 * transaction. Records without a company id are dropped. SAVE further requires a name, code and
 * tax number, while DELETE passes every remaining record to a batch delete. No locking or
 * existence lookup takes place before the write.
 */
package com.calnelor.cloudshell.operation.impl;

import com.calnelor.cloudshell.operation.TaskOperation;
import com.calnelor.cloudshell.operation.serialization.CompanyTaskOperationDataSerialization;
import com.calnelor.cloudshell.operation.serialization.TaskOperationDataSerialization;
import com.calnelor.dao.CompanyDao;
import com.calnelor.entity.Company;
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

@Service(value = "companyTaskOperation")
public class TaskOperationCompanyImpl implements TaskOperation {
    private final static Logger log = LoggerFactory.getLogger(TaskOperationCompanyImpl.class);
    private final TaskOperationDataSerialization<Company> companyTaskOperationDataSerialization = new CompanyTaskOperationDataSerialization();

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private CompanyDao companyDao;

    @Override
    public TaskOperationTarget supportTarget() {
        return TaskOperationTarget.COMPANY;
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

        // Records with a null company id are dropped, so they are neither written nor listed in
        // the failure log.
        final List<Company> listCompany = data.stream()
                .map(companyTaskOperationDataSerialization::deserialize)
                .filter(com -> null != com.getCompanyId())
                .collect(Collectors.toList());
        try {
            transactionTemplate.execute(status -> {
                switch (type) {
                    case SAVE:
                        // SAVE keeps only records whose name, code and tax number are all
                        // non-null, and nothing removes duplicates, so a repeated company in the
                        // batch is passed to saveAll each time.
                        this.companyDao.saveAll(listCompany.stream()
                                .filter(com -> null != com.getCompanyName() && null != com.getCompanyCode() && null != com.getTaxNum())
                                .collect(Collectors.toList()));
                        break;
                    case DELETE:
                        // DELETE uses every record that has an id, whatever its other fields hold.
                        this.companyDao.deleteAllInBatch(listCompany);
                        break;
                    default:
                        break;
                }
                return null;
            });
        } catch (Exception e) {
            // Failures are logged with company ids and rethrown.
            log.error("Data (company) synchronization failed, ids: " + JsonUtils.toJson(listCompany.stream().map(Company::getCompanyId).collect(Collectors.toSet())));
            // Rethrown after logging, once the transaction has rolled back, so the caller sees the
            // failure.
            throw e;
        }
    }
}
