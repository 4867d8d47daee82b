package com.calnelor.utils.polymerizer;

import java.util.List;

/**
 * Decides when a {@link Polymerizer} releases its buffered items.
 */
public interface PolymerizerStrategy<T> {

    /**
     * Whether the (non-empty) buffer is released before the item joins it.
     */
    boolean releaseBefore(List<T> buffer, T item);

    /**
     * Whether the buffer is released after the item has joined it.
     */
    boolean releaseAfter(List<T> buffer);
}
