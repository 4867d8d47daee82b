/*
 * Passes tryLock, unLock and isLocked on to a ResourceLocker under one fixed resource name, so
 * every instance built over the same locker works on the same lock.
 */
package com.calnelor.cloudshell.runner.locker;

import com.calnelor.utils.lock.ResourceLocker;

/**
 * 资源锁协调器锁实现;
 *
*/
public class ResoruceLockerCoordinatorLocker implements CoordinatorLocker {

    private static final String LOCKER_NAME = "cloudshell.coordinator.lock";

    private final ResourceLocker locker;

    public ResoruceLockerCoordinatorLocker(ResourceLocker locker) {
        this.locker = locker;
    }

    @Override
    public boolean tryLock() {
        return locker.tryLock(LOCKER_NAME);
    }

    @Override
    public void unLock() {
        locker.unlock(LOCKER_NAME);
    }

    @Override
    public boolean isLocked() {
        return locker.isLocking(LOCKER_NAME);
    }

}
