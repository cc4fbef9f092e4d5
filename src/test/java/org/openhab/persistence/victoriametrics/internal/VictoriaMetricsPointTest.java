/*
 * Checks a point's Prometheus text line. A string state becomes a state label, with its backslash,
 * quote and newline escaped, and the value 1. An empty string adds no label and reads back as
 * empty. Numbers print in plain notation, 1E+3 as 1000, and timestamps in epoch milliseconds. The
 * expected line puts item before unit even though the map lists unit first.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VictoriaMetricsPointTest {

    @Test
    void rendersPrometheusLinesWithEscapedLabels() {
        Instant time = Instant.ofEpochMilli(1500);
        assertEquals("m{item=\"a\\\"b\",state=\"x\\\\y\\nz\"} 1 1500",
                new VictoriaMetricsPoint("m", Map.of("item", "a\"b"), "x\\y\nz", time).toPrometheusFormat());
        VictoriaMetricsPoint empty = new VictoriaMetricsPoint("m", Map.of("item", "i"), "", time);
        assertEquals("m{item=\"i\"} 1 1500", empty.toPrometheusFormat());
        assertEquals("", empty.getStringState());
        assertEquals("m{item=\"i\",unit=\"℃\"} 1000 1500",
                new VictoriaMetricsPoint("m", Map.of("unit", "℃", "item", "i"), new BigDecimal("1E+3"), time)
                        .toPrometheusFormat());
    }
}
