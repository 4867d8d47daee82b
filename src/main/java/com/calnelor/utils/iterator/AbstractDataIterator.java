package com.calnelor.utils.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator reading its data page by page through {@link #load(List, int)}, only when the current
 * page is used up. It ends when a load adds nothing or, if {@link #size()} is known, once that many
 * items were delivered.
 */
public abstract class AbstractDataIterator<T> implements Iterator<T>, AutoCloseable {

    private final int buffSize;
    private List<T> buff = new ArrayList<>();
    private int index;
    private long delivered;
    private boolean finished;

    protected AbstractDataIterator(int buffSize) {
        this.buffSize = buffSize;
    }

    /**
     * Appends the next page, at most limit items, to the empty buff.
     */
    protected abstract void load(List<T> buff, int limit) throws Exception;

    /**
     * Total number of items, or -1 if unknown.
     */
    public long size() {
        return -1;
    }

    @Override
    public boolean hasNext() {
        if (index < buff.size()) {
            return true;
        }
        if (finished) {
            return false;
        }
        long size = size();
        if (size >= 0 && delivered >= size) {
            finished = true;
            return false;
        }
        int limit = size >= 0 ? (int) Math.min(buffSize, size - delivered) : buffSize;
        List<T> page = new ArrayList<>(limit);
        try {
            load(page, limit);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        buff = page;
        index = 0;
        if (page.isEmpty()) {
            finished = true;
            return false;
        }
        return true;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        delivered++;
        return buff.get(index++);
    }

    @Override
    public void close() {
        finished = true;
        buff = new ArrayList<>();
        index = 0;
    }
}
