package com.calnelor.utils.progress;

import java.util.function.Consumer;

/**
 * Progress that notifies its listener synchronously, on the calling thread. Once completed or
 * failed, further calls are ignored.
 */
public class DefaultProgress<T> implements Progress<T> {

    private final Consumer<ProgressNotification<T>> listener;
    private long total;
    private long current;
    private boolean ended;

    private DefaultProgress(long total, Consumer<ProgressNotification<T>> listener) {
        this.total = total;
        this.listener = listener;
    }

    /**
     * Progress whose total is not known yet (see {@link #reset(long)}).
     */
    public static <T> DefaultProgress<T> buildNoTotal(Consumer<ProgressNotification<T>> listener) {
        return new DefaultProgress<>(0, listener);
    }

    @Override
    public synchronized void reset(long total) {
        if (ended) {
            return;
        }
        double before = progress();
        this.total = total;
        this.current = 0;
        listener.accept(new ProgressChange<>(before, progress()));
    }

    @Override
    public synchronized void incr(long delta) {
        if (ended) {
            return;
        }
        double before = progress();
        current += delta;
        listener.accept(new ProgressChange<>(before, progress()));
    }

    @Override
    public void complete() {
        complete(null);
    }

    @Override
    public synchronized void complete(T value) {
        if (ended) {
            return;
        }
        ended = true;
        listener.accept(new ProgressFinished<>(value));
    }

    @Override
    public synchronized void fail(Throwable ex) {
        if (ended) {
            return;
        }
        ended = true;
        listener.accept(new ProgressWrong<>(ex));
    }

    /**
     * Percentage of the total done, or the amount done while the total is unknown.
     */
    private double progress() {
        return total > 0 ? current * 100.0 / total : current;
    }
}
