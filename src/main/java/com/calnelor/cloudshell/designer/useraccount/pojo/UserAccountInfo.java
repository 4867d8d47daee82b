/*
 * Holds the counts and flags shown for a user account design scheme. The three account counters
 * have no setters. They start at zero and only change one step at a time through the incr and decr
 * methods. The four flags and the extend status are set directly. Equality and hashing use all
 * eight fields, so two objects with the same counts, flags and status are equal.
 */
package com.calnelor.cloudshell.designer.useraccount.pojo;

import java.util.Objects;
import java.util.StringJoiner;

public class UserAccountInfo {
    /**
     * Count of accounts to sync. It only goes up, through incrSyncAccountNum().
     */
    private int syncAccountNum;
    /**
     * Count of conflicting accounts. It only goes up, through incrConflictAccountNum().
     */
    private int conflictAccountNum;
    /**
     * Count of excluded accounts. It is the only counter that can also go down, through
     * decrExcludeAccountNum().
     */
    private int excludeAccountNum;
    private boolean needOrg;
    private boolean needRole;
    private boolean needInvoiceType;
    private boolean needExtend;
    /**
     * Defaults to UNKNOWN so that a new or deserialized object without a status still has a value.
     */
    private ExtendStatus extendStatus = ExtendStatus.UNKNOWN;

    public int getSyncAccountNum() {
        return syncAccountNum;
    }

    public int getConflictAccountNum() {
        return conflictAccountNum;
    }

    public int getExcludeAccountNum() {
        return excludeAccountNum;
    }

    public boolean isNeedOrg() {
        return needOrg;
    }

    public boolean isNeedRole() {
        return needRole;
    }

    public boolean isNeedInvoiceType() {
        return needInvoiceType;
    }

    public boolean isNeedExtend() {
        return needExtend;
    }

    public void incrSyncAccountNum() {
        this.syncAccountNum++;
    }

    public void incrConflictAccountNum() {
        this.conflictAccountNum++;
    }

    public void incrExcludeAccountNum() {
        this.excludeAccountNum++;
    }

    /**
     * Nothing stops this from going below zero: one call on a fresh object leaves the count at -1.
     */
    public void decrExcludeAccountNum() {
        this.excludeAccountNum--;
    }

    public ExtendStatus getExtendStatus() {
        return extendStatus;
    }

    public void setNeedOrg(boolean needOrg) {
        this.needOrg = needOrg;
    }

    public void setNeedRole(boolean needRole) {
        this.needRole = needRole;
    }

    public void setNeedInvoiceType(boolean needInvoiceType) {
        this.needInvoiceType = needInvoiceType;
    }

    public void setNeedExtend(boolean needExtend) {
        this.needExtend = needExtend;
    }

    public void setExtendStatus(ExtendStatus extendStatus) {
        this.extendStatus = extendStatus;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof UserAccountInfo)) return false;
        final UserAccountInfo that = (UserAccountInfo) o;
        // Enum constants are compared with ==, which also works when either status was set to
        // null.
        return getSyncAccountNum() == that.getSyncAccountNum()
                && getConflictAccountNum() == that.getConflictAccountNum()
                && getExcludeAccountNum() == that.getExcludeAccountNum()
                && isNeedOrg() == that.isNeedOrg()
                && isNeedRole() == that.isNeedRole()
                && isNeedInvoiceType() == that.isNeedInvoiceType()
                && isNeedExtend() == that.isNeedExtend()
                && getExtendStatus() == that.getExtendStatus();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals compares, so equal objects always get equal
        // hash codes.
        return Objects.hash(getSyncAccountNum(), getConflictAccountNum(), getExcludeAccountNum(), isNeedOrg(), isNeedRole(), isNeedInvoiceType(), isNeedExtend(), getExtendStatus());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", UserAccountInfo.class.getSimpleName() + "[", "]")
                .add("conflictAccountNum=" + conflictAccountNum)
                .add("excludeAccountNum=" + excludeAccountNum)
                .add("extendStatus=" + extendStatus)
                .add("needExtend=" + needExtend)
                .add("needInvoiceType=" + needInvoiceType)
                .add("needOrg=" + needOrg)
                .add("needRole=" + needRole)
                .add("syncAccountNum=" + syncAccountNum)
                .toString();
    }
}
