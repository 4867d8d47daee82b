/*
 * Keeps the lock in one in-process AtomicBoolean: tryLock succeeds only when it flips false to
 * true, and unLock clears it whoever calls it.
 */
package com.calnelor.cloudshell.runner.locker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 协调器本地锁;
 *
*/
public class LocalCoordinatorLocker implements CoordinatorLocker {

    private final AtomicBoolean locked =  new AtomicBoolean(false);

    @Override
    public boolean tryLock() {
        return locked.compareAndSet(false, true);
    }

    @Override
    public void unLock() {
        locked.set(false);
    }

    @Override
    public boolean isLocked() {
        return locked.get();
    }
}
