package com.calnelor.utils.polymerizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Collects items into batches; the strategies decide when a batch is released.
 * Not thread-safe.
 */
public class Polymerizer<T> {

    private final List<PolymerizerStrategy<T>> strategies;
    private List<T> buffer = new ArrayList<>();

    public Polymerizer(List<PolymerizerStrategy<T>> strategies) {
        this.strategies = new ArrayList<>(strategies);
    }

    /**
     * Adds the item.
     *
     * @return the released batch, or an empty collection if none was released
     */
    public Collection<T> polymerize(T item) {
        Collection<T> released = Collections.emptyList();
        if (!buffer.isEmpty() && strategies.stream().anyMatch(s -> s.releaseBefore(buffer, item))) {
            released = release();
        }
        buffer.add(item);
        if (released.isEmpty() && strategies.stream().anyMatch(s -> s.releaseAfter(buffer))) {
            released = release();
        }
        return released;
    }

    /**
     * Adds the item and hands a released batch to the consumer.
     */
    public void polymerize(T item, Consumer<Collection<T>> consumer) {
        handOn(polymerize(item), consumer);
    }

    /**
     * Releases whatever is buffered.
     *
     * @return the remaining items, or an empty collection
     */
    public Collection<T> clean() {
        return buffer.isEmpty() ? Collections.emptyList() : release();
    }

    /**
     * Hands whatever is buffered to the consumer.
     */
    public void clean(Consumer<Collection<T>> consumer) {
        handOn(clean(), consumer);
    }

    private Collection<T> release() {
        List<T> released = buffer;
        buffer = new ArrayList<>();
        return released;
    }

    private void handOn(Collection<T> batch, Consumer<Collection<T>> consumer) {
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
