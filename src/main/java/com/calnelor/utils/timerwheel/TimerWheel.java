/*
 * Runs notifications on one daemon worker thread that the constructor starts. add, and the
 * rescheduling after each notice, put entries into a priority queue guarded by one lock, each
 * keyed by an absolute nanoTime due time, then signal a condition so the worker looks at the head
 * again. The worker sleeps until the head is due, or with no deadline while paused or empty, polls
 * the entry under the lock and calls the notification outside it. A positive returned delay
 * re-adds the same item. close clears the queue, and the worker returns at its next check.
 */
package com.calnelor.utils.timerwheel;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer with one daemon worker thread; entries are kept ordered by due time.
 */
public class TimerWheel<T> implements ITimerWheel<T> {

    private static final Logger log = LoggerFactory.getLogger(TimerWheel.class);
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final TimeoutNotification<T> notification;
    private final PriorityQueue<Entry<T>> entries = new PriorityQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private volatile boolean paused;
    private volatile boolean closed;

    public TimerWheel(TimeoutNotification<T> notification) {
        this.notification = notification;
        // The thread name carries a JVM-wide counter, giving timer-wheel-1, timer-wheel-2 and so
        // on.
        Thread worker = new Thread(this::work, "timer-wheel-" + COUNTER.incrementAndGet());
        // A daemon thread, so a wheel that is never closed does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void add(T item, long delayMs) {
        // The due time is absolute on the nanoTime clock, so a zero or negative delay makes the
        // entry due at once.
        schedule(new Entry<>(item, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs)));
    }

    @Override
    public void pause() {
        // Only a flag is set, with no signal: the worker tests it each time it wakes, at the
        // latest when the head falls due, and then waits with no deadline.
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
        // Wakes a worker that may be waiting with no deadline, so entries that fell due during the
        // pause fire now.
        signal();
    }

    @Override
    public boolean isPasued() {
        return paused;
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // Setting closed and clearing under the lock means the worker, once woken, returns
            // before it can poll a remaining entry; schedule drops any later adds.
            closed = true;
            entries.clear();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void schedule(Entry<T> entry) {
        lock.lock();
        try {
            if (!closed) {
                entries.add(entry);
                changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    private void signal() {
        lock.lock();
        try {
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void work() {
        while (true) {
            Entry<T> due;
            lock.lock();
            try {
                due = null;
                while (due == null) {
                    if (closed) {
                        return;
                    }
                    Entry<T> head = entries.peek();
                    // Waits with no timeout; only add, resume or close signal it, and the loop
                    // rechecks everything after each wakeup.
                    if (paused || head == null) {
                        changed.await();
                    } else {
                        long waitNanos = head.dueNanos - System.nanoTime();
                        if (waitNanos > 0) {
                            // The wait can end early because an earlier entry arrived or the
                            // wakeup was spurious; the loop then recomputes from the current head.
                            changed.awaitNanos(waitNanos);
                        } else {
                            due = entries.poll();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and returns, which stops the worker; pending entries
                // then never fire.
                Thread.currentThread().interrupt();
                return;
            } finally {
                lock.unlock();
            }

            long nextMs;
            try {
                // Called without the lock held, so the callback may itself call add or close on
                // this wheel.
                nextMs = notification.notice(due.item);
            } catch (Exception ex) {
                log.error("Timer notification failed, the entry is dropped: {}", ex.getMessage(), ex);
                // A throwing notification drops only its own entry, and the worker goes on with
                // the next one.
                continue;
            }
            if (nextMs > 0) {
                // Reschedules from the moment the callback returned: nextMs 500 makes the item due
                // 500 ms after notice finished.
                add(due.item, nextMs);
            }
        }
    }

    private static final class Entry<T> implements Comparable<Entry<T>> {
        private final T item;
        private final long dueNanos;

        private Entry(T item, long dueNanos) {
            this.item = item;
            this.dueNanos = dueNanos;
        }

        @Override
        public int compareTo(Entry<T> other) {
            // Comparing the difference instead of the raw values keeps the order right even when
            // nanoTime values wrap around.
            return Long.compare(dueNanos - other.dueNanos, 0);
        }
    }
}
