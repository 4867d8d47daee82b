/*
 * Holds one requested adjustment to a user account scheme: the operation plus optional flags and
 * an optional extra account id. The operation starts as UNKNOWN until it is set. The other fields
 * stay null until set, and their getters wrap them in Optional. This lets a caller tell a value
 * that was never given apart from an explicit false, for example keeping the current needOrg when
 * getNeedOrg() is empty.
 */
package com.calnelor.cloudshell.designer.useraccount;

import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;

import java.util.Optional;
import java.util.StringJoiner;

public class UserAccountDesignSchemeAdjustment implements DesignSchemeAdjustment {

    /**
     * Starts as UNKNOWN rather than null, so operation() never returns null unless
     * setOperation(null) is called.
     */
    private DesignSchemeAdjustOperation operation = DesignSchemeAdjustOperation.UNKNOWN;
    /**
     * Boxed types are used so that null can mean "not given", as opposed to false or zero.
     */
    private Long extraUserAccountId;
    private Boolean needOrg;
    private Boolean needRole;
    private Boolean needExtend;
    private Boolean needInvoiceType;

    @Override
    public DesignSchemeAdjustOperation operation() {
        return operation;
    }

    public Optional<Long> getExtraUserAccountId() {
        return Optional.ofNullable(extraUserAccountId);
    }

    public Optional<Boolean> getNeedOrg() {
        return Optional.ofNullable(needOrg);
    }

    public Optional<Boolean> getNeedRole() {
        return Optional.ofNullable(needRole);
    }

    public Optional<Boolean> getNeedExtend() {
        return Optional.ofNullable(needExtend);
    }

    public Optional<Boolean> getNeedInvoiceType() {
        return Optional.ofNullable(needInvoiceType);
    }

    public void setOperation(DesignSchemeAdjustOperation operation) {
        this.operation = operation;
    }

    public void setExtraUserAccountId(Long extraUserAccountId) {
        this.extraUserAccountId = extraUserAccountId;
    }

    public void setNeedOrg(Boolean needOrg) {
        this.needOrg = needOrg;
    }

    public void setNeedRole(Boolean needRole) {
        this.needRole = needRole;
    }

    public void setNeedExtend(Boolean needExtend) {
        this.needExtend = needExtend;
    }

    public void setNeedInvoiceType(Boolean needInvoiceType) {
        this.needInvoiceType = needInvoiceType;
    }

    @Override
    public String toString() {
        // The extra account id is printed under the label userAccountId, which differs from its
        // field name.
        return new StringJoiner(", ", UserAccountDesignSchemeAdjustment.class.getSimpleName() + "[", "]")
                .add("needExtend=" + needExtend)
                .add("needInvoiceType=" + needInvoiceType)
                .add("needOrg=" + needOrg)
                .add("needRole=" + needRole)
                .add("operation=" + operation)
                .add("userAccountId=" + extraUserAccountId)
                .toString();
    }
}
