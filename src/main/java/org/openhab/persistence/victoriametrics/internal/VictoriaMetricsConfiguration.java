/*
 * Settings of the service, read once from the configuration map that the host hands to activate.
 * Text values are trimmed, numbers may be given as numbers or as text, and a missing or empty
 * value takes its default, so the getters never return null.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Configuration of the VictoriaMetrics persistence service.
 */
@NonNullByDefault
public class VictoriaMetricsConfiguration {

    /**
     * Keys looked up in the configuration map; any key left out or given as blank text falls back
     * to the default passed to getString in the constructor.
     */
    public static final String URL = "url";
    public static final String METRIC_PREFIX = "metricPrefix";
    public static final String METRIC_SUFFIX = "metricSuffix";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String TOKEN = "token";
    public static final String QUEUE_CAPACITY = "queueCapacity";
    public static final String OVERFLOW_STRATEGY = "overflowStrategy";
    public static final String BATCH_SIZE = "batchSize";
    public static final String MAX_STRING_STATES = "maxStringStates";
    /** milliseconds between two flushes of the queue */
    public static final String FLUSH_INTERVAL = "flushInterval";

    /**
     * Set once in the constructor, so one configuration object never changes; a changed setting
     * needs a new object, which activate builds.
     */
    private final String url;
    private final String metricPrefix;
    private final String metricSuffix;
    private final String user;
    private final String password;
    private final String token;
    private final int queueCapacity;
    private final VictoriaMetricsPointQueue.OverflowStrategy overflowStrategy;
    private final int batchSize;
    private final int maxStringStates;
    private final long flushInterval;

    /**
     * Numbers go through toString and parse, so an Integer 500 and the text " 500 " both give 500.
     * Text that is not a number throws NumberFormatException, and an unknown strategy name throws
     * from valueOf. Upper-casing lets "drop_oldest" select DROP_OLDEST.
     */
    public VictoriaMetricsConfiguration(Map<String, @Nullable Object> config) {
        url = getString(config, URL, "http://localhost:8428");
        metricPrefix = getString(config, METRIC_PREFIX, "");
        metricSuffix = getString(config, METRIC_SUFFIX, "");
        user = getString(config, USER, "");
        password = getString(config, PASSWORD, "");
        token = getString(config, TOKEN, "");
        queueCapacity = Integer.parseInt(getString(config, QUEUE_CAPACITY, "10000"));
        overflowStrategy = VictoriaMetricsPointQueue.OverflowStrategy
                .valueOf(getString(config, OVERFLOW_STRATEGY, "DROP_OLDEST").toUpperCase(Locale.ROOT));
        batchSize = Integer.parseInt(getString(config, BATCH_SIZE, "1000"));
        maxStringStates = Integer.parseInt(getString(config, MAX_STRING_STATES, "100"));
        flushInterval = Long.parseLong(getString(config, FLUSH_INTERVAL, "1000"));
    }

    /**
     * A null value and text that is empty after trimming both give the default, so a value of "
     * " for queueCapacity yields "10000" and never reaches parseInt.
     */
    private static String getString(Map<String, @Nullable Object> config, String key, String defaultValue) {
        Object value = config.get(key);
        String text = value != null ? value.toString().trim() : "";
        return text.isEmpty() ? defaultValue : text;
    }

    public String getUrl() {
        return url;
    }

    public String getMetricPrefix() {
        return metricPrefix;
    }

    public String getMetricSuffix() {
        return metricSuffix;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public VictoriaMetricsPointQueue.OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getMaxStringStates() {
        return maxStringStates;
    }

    public long getFlushInterval() {
        return flushInterval;
    }
}
