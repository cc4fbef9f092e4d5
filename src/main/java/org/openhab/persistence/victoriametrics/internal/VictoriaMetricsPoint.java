/*
 * One sample to be written: a metric name, its labels, a numeric value and a time. A String state
 * is written as the STRING_STATE_VALUE sentinel with the state in the "state" label; an empty
 * String state has no such label, since VictoriaMetrics drops labels with empty values.
 * toPrometheusFormat renders the point as one line of the Prometheus text format.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A single VictoriaMetrics sample.
 */
@NonNullByDefault
public class VictoriaMetricsPoint {

    /** value written for String states, whose state is held in the "state" label */
    public static final Number STRING_STATE_VALUE = 1;

    public static final String TAG_ITEM = "item";
    public static final String TAG_COMPONENT = "component";
    public static final String TAG_STATE = "state";
    public static final String TAG_UNIT = "unit";

    private final String metricName;
    private final Map<String, String> tags;
    private final Number value;
    private final Instant time;
    private final @Nullable String stringState;

    /**
     * Creates a numeric point.
     */
    public VictoriaMetricsPoint(String metricName, Map<String, String> tags, Number value, Instant time) {
        this(metricName, tags, value, time, null);
    }

    /**
     * Creates a String state point.
     */
    public VictoriaMetricsPoint(String metricName, Map<String, String> tags, String stringState, Instant time) {
        this(metricName, withState(tags, stringState), STRING_STATE_VALUE, time, stringState);
    }

    private VictoriaMetricsPoint(String metricName, Map<String, String> tags, Number value, Instant time,
            @Nullable String stringState) {
        this.metricName = metricName;
        this.tags = Map.copyOf(tags);
        this.value = value;
        this.time = time;
        this.stringState = stringState;
    }

    private static Map<String, String> withState(Map<String, String> tags, String stringState) {
        Map<String, String> result = new LinkedHashMap<>(tags);
        if (!stringState.isEmpty()) {
            result.put(TAG_STATE, stringState);
        }
        return result;
    }

    public String getMetricName() {
        return metricName;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * @return the String state, an empty string for an empty String state, or null for a numeric point
     */
    public @Nullable String getStringState() {
        return stringState;
    }

    /**
     * @return the point as {@code name{label="value",...} value timestamp_ms}, labels sorted by name
     */
    public String toPrometheusFormat() {
        String labels = tags.entrySet().stream().filter(tag -> !tag.getValue().isEmpty())
                .sorted(Map.Entry.comparingByKey())
                .map(tag -> tag.getKey() + "=\"" + escapeLabelValue(tag.getValue()) + "\"")
                .collect(Collectors.joining(","));
        String number = value instanceof BigDecimal decimal ? decimal.toPlainString() : value.toString();
        return metricName + "{" + labels + "} " + number + " " + time.toEpochMilli();
    }

    /**
     * Escapes backslash, double quote and newline as the Prometheus text format and the series selectors need it.
     */
    public static String escapeLabelValue(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
