/*
 * Checks parseExport on a JSON-lines export, one series per line, read in Celsius. The blank line
 * causes neither an error nor a row. A state label yields the string state, here "away". A unit
 * label gets its values converted when the unit fits, so 295.15 K becomes 22.0, while the kg
 * series cannot be converted and keeps 7. The NaN sample at timestamp 4 yields no row. A series
 * without an item label is named after __name__. The hue and saturation series of one item at one
 * timestamp merge into a single row holding both components, which the expected list puts last.
 * Series whose values and timestamps differ in length, and text that is not JSON, make parseExport
 * throw JsonParseException.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.Test;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsRepository.VictoriaMetricsRow;

import com.google.gson.JsonParseException;

import tech.units.indriya.unit.Units;

class VictoriaMetricsRepositoryTest {

    private final VictoriaMetricsRepository repository;

    /**
     * The HttpClient is never started, so these tests reach only code that sends no request.
     */
    VictoriaMetricsRepositoryTest() {
        VictoriaMetricsConfiguration configuration = new VictoriaMetricsConfiguration(Map.of());
        repository = new VictoriaMetricsRepository(configuration, new VictoriaMetricsMetricNameResolver(configuration),
                new HttpClient());
    }

    private static InputStream lines(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void parsesComponentsStatesAndUnitsOfTheExport() throws IOException {
        String export = """
                {"metric":{"__name__":"m","item":"Lamp","component":"hue"},"values":[120],"timestamps":[1]}
                {"metric":{"__name__":"m","item":"Lamp","component":"saturation"},"values":[50],"timestamps":[1]}
                {"metric":{"__name__":"m","item":"Mode","state":"away"},"values":[1],"timestamps":[2]}

                {"metric":{"__name__":"m","item":"Temp","unit":"K"},"values":[295.15,"NaN"],"timestamps":[3,4]}
                {"metric":{"__name__":"m","item":"Temp","unit":"kg"},"values":[7],"timestamps":[5]}
                {"metric":{"__name__":"Plain"},"values":[5],"timestamps":[6]}
                """;
        assertEquals(List.of(new VictoriaMetricsRow(Instant.ofEpochMilli(2), "Mode", "away"),
                new VictoriaMetricsRow(Instant.ofEpochMilli(3), "Temp", new BigDecimal("22.0")),
                new VictoriaMetricsRow(Instant.ofEpochMilli(5), "Temp", new BigDecimal("7")),
                new VictoriaMetricsRow(Instant.ofEpochMilli(6), "Plain", new BigDecimal("5")),
                new VictoriaMetricsRow(Instant.ofEpochMilli(1), "Lamp",
                        Map.of("hue", new BigDecimal("120"), "saturation", new BigDecimal("50")))),
                repository.parseExport(lines(export), Units.CELSIUS));
    }

    @Test
    void rejectsSeriesOfAnotherShape() {
        assertThrows(JsonParseException.class, () -> repository
                .parseExport(lines("{\"metric\":{},\"values\":[1],\"timestamps\":[]}"), null));
        assertThrows(JsonParseException.class, () -> repository.parseExport(lines("not json"), null));
    }
}
