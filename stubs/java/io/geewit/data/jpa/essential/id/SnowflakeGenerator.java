// Stand-in for the io.geewit library class io.geewit.data.jpa.essential.id.SnowflakeGenerator,
// which the registry does not serve; written from its callers.
package io.geewit.data.jpa.essential.id;

/**
 * Snowflake-style ids: milliseconds since 2020-01-01 shifted left by 22 bits, plus a sequence.
 * Ids are positive and strictly increasing across all entity classes within the JVM.
 */
public final class SnowflakeGenerator {

    private static final long EPOCH_MS = 1577836800000L;
    private static final int SEQUENCE_BITS = 22;
    private static long lastId;

    private SnowflakeGenerator() {
    }

    public static synchronized long id(Class<?> entityClass) {
        long timeBased = (System.currentTimeMillis() - EPOCH_MS) << SEQUENCE_BITS;
        lastId = Math.max(lastId + 1, timeBased);
        return lastId;
    }
}
