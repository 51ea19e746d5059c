package ru.fensazo.android.util;

import java.util.concurrent.FutureTask;

/**
 * Task for PriorityExecutorService's priority queue: a lower priority value runs first.
 */
public class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<ComparableFutureTask<T>> {
    private volatile int priority;

    public ComparableFutureTask(Runnable runnable, T result, int priority) {
        super(runnable, result);
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * A task already waiting in the queue keeps its place: the queue does not reorder on a change.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(ComparableFutureTask<T> other) {
        return priority - other.priority;
    }
}
