package com.calnelor.cloudshell.runner.locker;

/**
 * 协调器锁;
 *
*/
public interface CoordinatorLocker {

    /**
     * 尝试锁;
     * @return true:上锁成功; false:上锁失败;
     */
    boolean tryLock();

    /**
     * Releases the lock; isLocked reports whether it is currently held.
     */
    void unLock();

    boolean isLocked();
}
