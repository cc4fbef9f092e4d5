/*
 * Checks the bounded point queue at a capacity of 2. After a, b and c are added, DROP_OLDEST keeps
 * b and c while DROP_NEWEST keeps a and b, and each counts one drop. takeDroppedCount hands the
 * count over and resets it to 0. requeue puts a failed batch back at the head: on the DROP_NEWEST
 * queue holding c, requeuing a and b overfills it, and c is the point dropped.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsPointQueue.OverflowStrategy;

class VictoriaMetricsPointQueueTest {

    private static VictoriaMetricsPoint point(String name) {
        return new VictoriaMetricsPoint(name, Map.of(), 1, Instant.EPOCH);
    }

    private static List<String> names(List<VictoriaMetricsPoint> points) {
        return points.stream().map(VictoriaMetricsPoint::getMetricName).toList();
    }

    @Test
    void overflowDropsOldestOrNewestAndRequeueGoesToTheHead() {
        VictoriaMetricsPointQueue oldest = new VictoriaMetricsPointQueue(2, OverflowStrategy.DROP_OLDEST);
        VictoriaMetricsPointQueue newest = new VictoriaMetricsPointQueue(2, OverflowStrategy.DROP_NEWEST);
        for (String name : List.of("a", "b", "c")) {
            oldest.add(point(name));
            newest.add(point(name));
        }
        assertEquals(List.of("b", "c"), names(oldest.poll(10)));
        assertEquals(List.of("a", "b"), names(newest.poll(10)));
        assertEquals(1, oldest.takeDroppedCount());
        assertEquals(0, oldest.takeDroppedCount());

        newest.add(point("c"));
        newest.requeue(List.of(point("a"), point("b")));
        assertEquals(List.of("a", "b"), names(newest.poll(10)));
        // 2 is the first overflow's drop, never taken, plus the drop of c.
        assertEquals(2, newest.takeDroppedCount());
    }
}
