/*
 * Bounded FIFO buffer of points whose methods all synchronize on the instance. Producers append
 * with add, and a consumer removes batches from the head with poll and can return unsent batches
 * to the head with requeue. Both insertions then trim the deque back to capacity and count each
 * point they remove. takeDroppedCount hands that count out and resets it.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thread-safe buffer of {@link VictoriaMetricsPoint} instances. Whenever the queue grows beyond its capacity, points
 * are discarded according to the configured {@link OverflowStrategy}. The number of dropped points can be retrieved
 * using {@link #takeDroppedCount()}.
 */
@NonNullByDefault
public class VictoriaMetricsPointQueue {

    public enum OverflowStrategy {
        DROP_OLDEST,
        DROP_NEWEST
    }

    private final int capacity;
    private final OverflowStrategy overflowStrategy;
    private final Deque<VictoriaMetricsPoint> points = new ArrayDeque<>();
    /**
     * Points removed by trimToCapacity since the last takeDroppedCount call; only read or written
     * while holding the instance monitor.
     */
    private long droppedCount;

    public VictoriaMetricsPointQueue(int capacity, OverflowStrategy overflowStrategy) {
        this.capacity = capacity;
        this.overflowStrategy = overflowStrategy;
    }

    public synchronized void add(VictoriaMetricsPoint point) {
        points.addLast(point);
        trimToCapacity();
    }

    public synchronized List<VictoriaMetricsPoint> poll(int maxPoints) {
        // maxPoints must not be negative, because the initial list size is taken from it. For
        // example, poll(100) with 3 points queued returns those 3 in order and leaves the queue
        // empty, and poll(0) returns an empty list.
        List<VictoriaMetricsPoint> result = new ArrayList<>(Math.min(maxPoints, points.size()));
        while (result.size() < maxPoints && !points.isEmpty()) {
            result.add(points.removeFirst());
        }
        return result;
    }

    /**
     * Puts failed points back to the head of the queue, preserving their relative order, and drops them (and possibly
     * newer points) according to the configured capacity.
     */
    public synchronized void requeue(List<VictoriaMetricsPoint> failedPoints) {
        // Iterating backwards keeps the batch order at the head: requeueing [a, b] onto a queue
        // holding [c] gives [a, b, c].
        for (int i = failedPoints.size() - 1; i >= 0; i--) {
            points.addFirst(failedPoints.get(i));
        }
        trimToCapacity();
    }

    /**
     * Runs only from synchronized callers. With capacity 2 and [a, b] queued, add(c) leaves [b, c]
     * under DROP_OLDEST and [a, b] under DROP_NEWEST, where the new point itself is dropped.
     * Either way droppedCount grows by 1, and a capacity of 0 drops every point.
     */
    private void trimToCapacity() {
        while (points.size() > capacity) {
            if (overflowStrategy == OverflowStrategy.DROP_OLDEST) {
                points.removeFirst();
            } else {
                points.removeLast();
            }
            droppedCount++;
        }
    }

    /**
     * Returns the number of points dropped since the last call to this method and resets the counter.
     */
    public synchronized long takeDroppedCount() {
        long result = droppedCount;
        droppedCount = 0;
        return result;
    }

    public synchronized int size() {
        return points.size();
    }

    public synchronized boolean isEmpty() {
        return points.isEmpty();
    }

    public int getCapacity() {
        return capacity;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }
}
