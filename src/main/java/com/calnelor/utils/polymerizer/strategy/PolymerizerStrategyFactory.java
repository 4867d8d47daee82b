package com.calnelor.utils.polymerizer.strategy;

import com.calnelor.utils.polymerizer.PolymerizerStrategy;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class PolymerizerStrategyFactory {

    private PolymerizerStrategyFactory() {
    }

    /**
     * Releases the buffer once it holds threshold items, the newest included.
     */
    public static <T> PolymerizerStrategy<T> getQuantityThresholdStrategy(int threshold) {
        return new PolymerizerStrategy<T>() {
            @Override
            public boolean releaseBefore(List<T> buffer, T item) {
                return false;
            }

            @Override
            public boolean releaseAfter(List<T> buffer) {
                return buffer.size() >= threshold;
            }
        };
    }

    /**
     * Releases the buffer, without the new item, when the new item's attribute differs from the buffered items'.
     */
    public static <T> PolymerizerStrategy<T> getAttributeSwitchStrategy(Function<T, ?> attribute) {
        return new PolymerizerStrategy<T>() {
            @Override
            public boolean releaseBefore(List<T> buffer, T item) {
                return !Objects.equals(attribute.apply(buffer.get(0)), attribute.apply(item));
            }

            @Override
            public boolean releaseAfter(List<T> buffer) {
                return false;
            }
        };
    }
}
