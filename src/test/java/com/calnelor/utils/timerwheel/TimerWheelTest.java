/*
 * Tests TimerWheel, which runs its handler for an item after a delay and then again after whatever
 * delay the handler returns, stopping once the handler returns 0.
 */
package com.calnelor.utils.timerwheel;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TimerWheelTest {

    @Test
    void pausedUntilResumedThenRunsAgainAfterTheReturnedDelayUntilZero() throws Exception {
        List<Long> times = new CopyOnWriteArrayList<>();
        try (TimerWheel<String> wheel = new TimerWheel<>(item -> {
            times.add(System.nanoTime());
            // Returns 100 after the first and second calls and 0 after the third, so exactly three
            // runs are expected.
            return times.size() < 3 ? 100 : 0;
        })) {
            wheel.pause();
            wheel.add("beat", 10);
            // While paused, the item stays unrun well past its delay of 10.
            Thread.sleep(150);
            assertThat(wheel.isPasued()).isTrue();
            assertThat(times).isEmpty();

            wheel.resume();
            for (int i = 0; i < 200 && times.size() < 3; i++) {
                Thread.sleep(10);
            }
            // An extra wait, so that a fourth run would show if one happened.
            Thread.sleep(300);
            assertThat(wheel.isPasued()).isFalse();
            assertThat(times).hasSize(3);
            // Each gap must be at least 100 ms, measured in nanoseconds.
            assertThat(times.get(1) - times.get(0)).isGreaterThanOrEqualTo(100_000_000L);
            assertThat(times.get(2) - times.get(1)).isGreaterThanOrEqualTo(100_000_000L);
        }
    }
}
