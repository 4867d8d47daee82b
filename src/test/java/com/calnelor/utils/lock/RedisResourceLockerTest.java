/*
 * Tests RedisResourceLocker against a Redis server expected on localhost:6379. Two lockers on one
 * connection factory act as separate owners of the same keys, and every key carries a random
 * prefix so that runs do not meet each other's leftovers.
 */
package com.calnelor.utils.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedisResourceLockerTest {

    private static final LettuceConnectionFactory FACTORY = new LettuceConnectionFactory("localhost", 6379);
    private static final String K = UUID.randomUUID() + ":";

    static {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        // The factory is created outside Spring, so afterPropertiesSet is called by hand before
        // any template uses it.
        FACTORY.afterPropertiesSet();
    }

    private final ResourceLocker one = new RedisResourceLocker(new StringRedisTemplate(FACTORY));
    private final ResourceLocker two = new RedisResourceLocker(new StringRedisTemplate(FACTORY));

    @AfterAll
    static void close() {
        FACTORY.destroy();
    }

    @Test
    void heldKeyExcludesAnotherOwnerUntilItsHolderUnlocks() {
        assertThat(one.tryLock(K + "a")).isTrue();
        assertThat(two.tryLock(K + "a")).isFalse();
        // An unlock by an owner that does not hold the key leaves the key held.
        two.unlock(K + "a");
        assertThat(two.isLocking(K + "a")).isTrue();
        one.unlock(K + "a");
        assertThat(one.isLocking(K + "a")).isFalse();
        assertThat(two.tryLock(K + "a")).isTrue();
        two.unlock(K + "a");
    }

    @Test
    void locksTakesDuplicateKeysAndTimesOutOnAKeyHeldElsewhere() {
        // A repeated key does not make the call block on itself, and unlocks with the same repeat
        // releases both keys.
        one.locks(K + "b", K + "c", K + "b");
        assertThat(two.tryLock(K + "b")).isFalse();
        assertThat(two.tryLock(K + "c")).isFalse();
        one.unlocks(K + "b", K + "c", K + "b");
        assertThat(one.isLocking(K + "b") || one.isLocking(K + "c")).isFalse();

        assertThat(two.tryLock(K + "c")).isTrue();
        // With c held by two, locks gives up with IllegalStateException and does not keep b, which
        // it could have taken.
        assertThatThrownBy(() -> one.locks(K + "b", K + "c")).isInstanceOf(IllegalStateException.class);
        assertThat(one.isLocking(K + "b")).isFalse();
        two.unlock(K + "c");
    }
}
