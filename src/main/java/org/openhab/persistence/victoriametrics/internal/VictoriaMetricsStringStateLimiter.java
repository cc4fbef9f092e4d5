/*
 * Decides for each batch which String state points may be written, capping the number of distinct
 * String states per measurement and Item at maxStates. filter walks the batch, getStates loads an
 * Item's stored states once through the loader and caches them, and accept checks and grows that
 * cached set under its lock. A failed load defers the point back to the caller for a later batch,
 * and countFailure counts such failures until a load succeeds. Points whose state is new after the
 * limit is reached are dropped from both result lists, and the limit is logged once per series for
 * the life of the instance.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits the number of distinct String states stored per Item.
 * <p>
 * The String states already stored for an Item are read once from VictoriaMetrics
 * and then kept in memory, so the per-Item limit also holds for the data that is
 * written, even when that data was stored by an earlier instance of this service.
 *
 */
@NonNullByDefault
public class VictoriaMetricsStringStateLimiter {

    /** Repeated read failures starting from which a warning is logged */
    static final int WARN_AFTER_FAILURES = 5;

    /** A String state time series, identified by its measurement name and Item */
    private record SeriesKey(String metricName, String itemName) {
    }

    /** Points kept for sending and points that have to be re-queued */
    public record Result(List<VictoriaMetricsPoint> accepted, List<VictoriaMetricsPoint> deferred) {
    }

    private final Logger logger = LoggerFactory.getLogger(VictoriaMetricsStringStateLimiter.class);

    /**
     * Compared with the size of each cached set; with zero, any state not already known is
     * rejected.
     */
    private final int maxStates;

    /**
     * Called with the metric name and the item name; a null result means the read failed and
     * nothing is cached, so the next batch reads again.
     */
    private final BiFunction<String, String, @Nullable Set<String>> storedStatesLoader;

    /** distinct string states seen for each string state time series */
    private final Map<SeriesKey, Set<String>> knownStates = new ConcurrentHashMap<>();

    /** time series this service already limited, to limit the log message per Item */
    private final Set<SeriesKey> loggedLimitedSeries = ConcurrentHashMap.newKeySet();

    /** consecutive read failures per time series, for a repeated warning */
    private final Map<SeriesKey, Integer> failures = new ConcurrentHashMap<>();

    /**
     * @param maxStates maximum number of distinct string states stored per Item
     * @param storedStatesLoader loads the String states already stored for an Item,
     *            or null if they cannot be read momentarily
     */
    public VictoriaMetricsStringStateLimiter(int maxStates,
            BiFunction<String, String, @Nullable Set<String>> storedStatesLoader) {
        this.maxStates = maxStates;
        this.storedStatesLoader = storedStatesLoader;
    }

    /**
     * Filters the points by the per-Item string state limit. Numeric points
     * pass through unchanged.
     *
     * @param points points taken from the queue
     * @return the accepted and the deferred points
     */
    public Result filter(List<VictoriaMetricsPoint> points) {
        // Presized for the common case where every point passes.
        List<VictoriaMetricsPoint> accepted = new ArrayList<>(points.size());
        List<VictoriaMetricsPoint> deferred = new ArrayList<>();
        // Scoped to this call: after one failed load of a series, its later points in the batch
        // are deferred without another read, and the failure is counted once per batch.
        Set<SeriesKey> failedSeries = new HashSet<>();
        for (VictoriaMetricsPoint point : points) {
            String stringState = point.getStringState();
            // These are never added to a cached set, so they never count toward the limit.
            if (stringState == null || stringState.isEmpty()) {
                // numeric data as well as empty string states always pass
                accepted.add(point);
                continue;
            }
            SeriesKey key = new SeriesKey(point.getMetricName(),
                    Objects.requireNonNullElse(point.getTags().get("item"), ""));
            Set<String> states = failedSeries.contains(key) ? null : getStates(key);
            if (states == null) {
                // cannot read the stored string states now, re-queue to try again
                if (failedSeries.add(key)) {
                    countFailure(key);
                }
                deferred.add(point);
            } else if (accept(states, stringState)) {
                accepted.add(point);
            } else if (loggedLimitedSeries.add(key)) {
                logger.warn("Item '{}' has reached the maximum of {} distinct string states, new states are not stored",
                        key.itemName(), maxStates);
            }
        }
        return new Result(accepted, deferred);
    }

    /**
     * Gets the String states already stored for an Item. Reads it from VictoriaMetrics
     * on the first use, after that the stored and the accepted String states are kept
     * in memory. A failed read is retried on the next call.
     *
     * @param key time series of the Item
     * @return the known String states or null if they cannot be read momentarily
     */
    private @Nullable Set<String> getStates(SeriesKey key) {
        // Once cached, a set is used for every later call and is not read again.
        Set<String> states = knownStates.get(key);
        if (states != null) {
            return states;
        }
        Set<String> storedStates = storedStatesLoader.apply(key.metricName(), key.itemName());
        if (storedStates == null) {
            return null;
        }
        // A successful read ends a run of failures, so the next failure starts counting from one
        // again.
        failures.remove(key);
        // Copied into a concurrent set because accept adds to it later; the loader's set itself is
        // not kept.
        Set<String> loadedStates = ConcurrentHashMap.newKeySet();
        loadedStates.addAll(storedStates);
        // Two threads may both load the same series; putIfAbsent keeps the first set and the other
        // thread returns that one, so all callers share a single set.
        Set<String> existingStates = knownStates.putIfAbsent(key, loadedStates);
        return existingStates != null ? existingStates : loadedStates;
    }

    /** counts a failed read of the stored String states, warns on a repeated failure */
    private void countFailure(SeriesKey key) {
        // merge inserts 1 or adds 1 atomically. The warning fires only at exactly the fifth
        // consecutive failure; failures 1 to 4 and 6 onward log at debug level.
        int count = failures.merge(key, 1, Integer::sum);
        if (count == WARN_AFTER_FAILURES) {
            logger.warn(
                    "Failed {} times in a row to read the stored string states of item '{}', its string states are kept in the queue and retried. Reading them may exceed '-search.maxLabelsAPIDuration' of VictoriaMetrics.",
                    count, key.itemName());
        } else {
            logger.debug("Failed to read the stored string states of item '{}', its string states are retried",
                    key.itemName());
        }
    }

    /** @return true if the state is already known or can still be added */
    private boolean accept(Set<String> states, String stringState) {
        // The lock makes contains, size and add a single step; without it, two threads could both
        // see the size below the limit and store one state too many.
        synchronized (states) {
            if (states.contains(stringState)) {
                return true;
            }
            // Stored states loaded above the limit stay accepted; for example, with maxStates 3
            // and 5 stored states, those 5 pass and every new one fails.
            if (states.size() >= maxStates) {
                // limit reached, the new state is dropped
                return false;
            }
            states.add(stringState);
            return true;
        }
    }
}
