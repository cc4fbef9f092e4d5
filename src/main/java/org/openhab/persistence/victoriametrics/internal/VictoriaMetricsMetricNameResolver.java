/*
 * Builds the metric name under which an Item's states are written and read: the configured prefix,
 * the alias or else the Item name, and the configured suffix. Characters that a metric name may
 * not hold become underscores, and a name starting with a digit gets a leading underscore.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Resolves the VictoriaMetrics metric name of an Item.
 */
@NonNullByDefault
public class VictoriaMetricsMetricNameResolver {

    private static final Pattern INVALID_CHARACTERS = Pattern.compile("[^a-zA-Z0-9_:]");

    private final VictoriaMetricsConfiguration configuration;

    public VictoriaMetricsMetricNameResolver(VictoriaMetricsConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param itemName name of the Item
     * @param alias alias of the Item, used instead of its name when given
     * @return a valid metric name
     */
    public String getMetricName(String itemName, @Nullable String alias) {
        String name = configuration.getMetricPrefix() + (alias != null && !alias.isBlank() ? alias : itemName)
                + configuration.getMetricSuffix();
        name = INVALID_CHARACTERS.matcher(name).replaceAll("_");
        return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }
}
