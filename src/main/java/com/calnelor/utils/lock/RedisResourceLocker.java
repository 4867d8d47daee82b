/*
 * Implements ResourceLocker on Redis through a StringRedisTemplate. tryLock sets a prefixed key
 * only if it is absent, with a five-minute expiry, and stores an owner string as its value. unlock
 * deletes the key through a script, and only while the key still holds that owner. locks takes
 * several names in sorted order, retrying under one shared deadline, and releases what it already
 * took if it gives up.
 */
package com.calnelor.utils.lock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * Locks held in Redis: each lock is a key set with NX and an expiry, whose value names the owner
 * (this locker instance and the current thread), so a holder only ever removes its own locks.
 */
public class RedisResourceLocker implements ResourceLocker {

    private static final String KEY_PREFIX = "cloudshell:lock:";
    private static final Duration LEASE = Duration.ofMinutes(5);
    private static final long LOCKS_TIMEOUT_MS = 30_000;
    private static final long RETRY_INTERVAL_MS = 50;

    /**
     * Comparing and deleting in one script keeps the check atomic: if the lease ran out and
     * another owner set the key in between, that owner's lock is left in place.
     */
    private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final StringRedisTemplate redisTemplate;
    private final String instanceId = UUID.randomUUID().toString();

    public RedisResourceLocker(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public boolean tryLock(String name) {
        // This fails even when the same owner already holds the key, so a thread that locks a name
        // it already holds waits until the lease expires or the timeout hits.
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key(name), owner(), LEASE));
    }

    @Override
    public void unlock(String name) {
        redisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key(name)), owner());
    }

    @Override
    public boolean isLocking(String name) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key(name)));
    }

    @Override
    public void locks(String... names) {
        // One deadline covers all the names together: with retries every 50 ms, the whole call
        // waits at most about 30 seconds in total, not 30 seconds per name.
        final long deadline = System.currentTimeMillis() + LOCKS_TIMEOUT_MS;
        final List<String> held = new ArrayList<>();
        // Sorted and without duplicates, so holders of overlapping keys never wait on each other in a cycle.
        for (String name : new TreeSet<>(Arrays.asList(names))) {
            while (!tryLock(name)) {
                if (System.currentTimeMillis() >= deadline) {
                    // Releasing the names taken so far keeps a failed call from holding part of
                    // the set until the lease ends.
                    unlocks(held.toArray(new String[0]));
                    throw new IllegalStateException("Timed out waiting for the lock: " + name);
                }
                try {
                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    unlocks(held.toArray(new String[0]));
                    throw new IllegalStateException("Interrupted while waiting for the lock: " + name, ex);
                }
            }
            held.add(name);
        }
    }

    @Override
    public void unlocks(String... names) {
        for (String name : new TreeSet<>(Arrays.asList(names))) {
            unlock(name);
        }
    }

    private String key(String name) {
        return KEY_PREFIX + name;
    }

    private String owner() {
        // The instance id and thread id together form the owner, so only the thread that took a
        // lock through this locker can release it.
        return instanceId + ":" + Thread.currentThread().getId();
    }
}
