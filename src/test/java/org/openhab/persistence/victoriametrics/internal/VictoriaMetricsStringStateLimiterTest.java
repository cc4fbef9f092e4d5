/*
 * Checks the limiter of distinct string states per metric and item, at a limit of 1. While the
 * loader of stored states returns null, as after a failed load, string points are deferred in
 * order with duplicates kept, and numeric and empty-string points pass. Once the loader returns
 * {"off"}, off is accepted as already stored. on would be a second state beyond the limit, so it
 * is dropped: it is neither accepted nor deferred.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class VictoriaMetricsStringStateLimiterTest {

    private static VictoriaMetricsPoint stringPoint(String state) {
        return new VictoriaMetricsPoint("m", Map.of("item", "Mode"), state, Instant.EPOCH);
    }

    @Test
    void failedLoadDefersStringPointsAndStoredStatesCountTowardsTheLimit() {
        AtomicReference<Set<String>> stored = new AtomicReference<>();
        VictoriaMetricsStringStateLimiter limiter = new VictoriaMetricsStringStateLimiter(1,
                (metricName, itemName) -> stored.get());
        VictoriaMetricsPoint on = stringPoint("on");
        VictoriaMetricsPoint empty = stringPoint("");
        VictoriaMetricsPoint number = new VictoriaMetricsPoint("m", Map.of("item", "Mode"), 5, Instant.EPOCH);

        VictoriaMetricsStringStateLimiter.Result result = limiter.filter(List.of(on, number, empty, on));
        assertEquals(List.of(number, empty), result.accepted());
        assertEquals(List.of(on, on), result.deferred());

        stored.set(Set.of("off"));
        VictoriaMetricsPoint off = stringPoint("off");
        result = limiter.filter(List.of(on, off));
        assertEquals(List.of(off), result.accepted());
        assertEquals(List.of(), result.deferred());
    }
}
