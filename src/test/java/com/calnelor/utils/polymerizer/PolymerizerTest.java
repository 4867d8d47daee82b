/*
 * Tests Polymerizer, which gathers items into batches under a list of strategies and hands a batch
 * out when a strategy calls for it, either through a consumer or as the return value. clean
 * releases whatever is still held and leaves nothing behind.
 */
package com.calnelor.utils.polymerizer;

import static com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory.getAttributeSwitchStrategy;
import static com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory.getQuantityThresholdStrategy;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PolymerizerTest {

    @Test
    void thresholdReleasesFullBatchesSwitchReleasesWithoutTheNewItemAndCleanTheRest() {
        Polymerizer<Integer> counted = new Polymerizer<>(List.of(getQuantityThresholdStrategy(3)));
        List<Collection<Integer>> batches = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            counted.polymerize(i, batches::add);
        }
        // 7 is the remainder; the second clean adds nothing, as the three expected batches show.
        counted.clean(batches::add);
        counted.clean(batches::add);
        assertThat(batches).containsExactly(List.of(1, 2, 3), List.of(4, 5, 6), List.of(7));

        Polymerizer<String> switched = new Polymerizer<>(
                Arrays.asList(getQuantityThresholdStrategy(3), getAttributeSwitchStrategy(s -> s.charAt(0))));
        // Trace: b1 switches the key from a to b and releases a1 and a2 without b1; b3 fills the
        // threshold of 3; a3 releases b4 alone and stays held until clean.
        List<Collection<String>> released = Stream.of("a1", "a2", "b1", "b2", "b3", "b4", "a3")
                .map(switched::polymerize).collect(Collectors.toList());
        assertThat(released).containsExactly(List.of(), List.of(), List.of("a1", "a2"), List.of(),
                List.of("b1", "b2", "b3"), List.of(), List.of("b4"));
        assertThat(switched.clean()).containsExactly("a3");
        assertThat(switched.clean()).isEmpty();
    }
}
