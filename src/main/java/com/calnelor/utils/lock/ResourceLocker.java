package com.calnelor.utils.lock;

/**
 * Named locks shared by every holder of the same resource names.
 */
public interface ResourceLocker {

    /**
     * Takes the lock if it is free, without waiting.
     *
     * @return true if the lock was taken
     */
    boolean tryLock(String name);

    /**
     * Releases the lock if this holder holds it.
     */
    void unlock(String name);

    /**
     * Whether anyone holds the lock.
     */
    boolean isLocking(String name);

    /**
     * Takes all the locks, waiting for each; throws if they cannot all be taken in time.
     * Duplicate names are allowed.
     */
    void locks(String... names);

    /**
     * Releases those of the locks this holder holds.
     */
    void unlocks(String... names);
}
