/*
 * Turns FilterCriteria into export queries and applies the criteria to the rows read back. The
 * export API filters only by series and time, so item name, time range, state, order and page are
 * applied locally by applyCriteria. A paged query for the newest states first reads growing
 * windows backwards from its end, one after another, so that the latest page needs no export of
 * the whole history; isComplete tells the repository when the page is full.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.library.types.StringType;
import org.openhab.core.persistence.FilterCriteria;
import org.openhab.core.types.State;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsRepository.VictoriaMetricsRow;

/**
 * Creates VictoriaMetrics export queries from {@link FilterCriteria}.
 */
@NonNullByDefault
public class VictoriaMetricsFilterCriteriaQueryCreator {

    /** end bound of label lookups, so that states stored with future timestamps are included */
    public static final Instant OPEN_END = Instant.parse("9999-12-31T23:59:59Z");

    /** how far back from the query's end each window read by a paged query, newest first, reaches */
    private static final List<Duration> LOOK_BACKS = List.of(Duration.ofDays(1), Duration.ofDays(30),
            Duration.ofDays(365));

    /** One export request: a series selector and its time range, without start for no lower bound */
    public record VictoriaMetricsQuery(String selector, @Nullable Instant start, Instant end) {
    }

    private final VictoriaMetricsMetricNameResolver metricNameResolver;

    public VictoriaMetricsFilterCriteriaQueryCreator(VictoriaMetricsMetricNameResolver metricNameResolver) {
        this.metricNameResolver = metricNameResolver;
    }

    /**
     * @return the queries to run in this order, none without an item name
     */
    public List<VictoriaMetricsQuery> createQueries(FilterCriteria filter, @Nullable String alias, Instant now) {
        String itemName = filter.getItemName();
        if (itemName == null) {
            return List.of();
        }
        String selector = "{__name__=\"" + metricNameResolver.getMetricName(itemName, alias) + "\",item=\""
                + VictoriaMetricsPoint.escapeLabelValue(itemName) + "\"}";
        Instant begin = toInstant(filter.getBeginDate());
        Instant endDate = toInstant(filter.getEndDate());
        Instant end = endDate != null ? endDate : now;
        Instant windowEnd = end;
        List<VictoriaMetricsQuery> queries = new ArrayList<>();
        if (filter.getOrdering() == FilterCriteria.Ordering.DESCENDING && filter.getPageSize() < Integer.MAX_VALUE) {
            for (Duration lookBack : LOOK_BACKS) {
                Instant start = end.minus(lookBack);
                if (begin != null && !start.isAfter(begin)) {
                    break;
                }
                queries.add(new VictoriaMetricsQuery(selector, start, windowEnd));
                // both bounds of an export are inclusive, so the next window ends just before this one
                windowEnd = start.minusMillis(1);
            }
        }
        queries.add(new VictoriaMetricsQuery(selector, begin, windowEnd));
        return queries;
    }

    /**
     * Filters, orders and pages the rows by the criteria.
     */
    public List<VictoriaMetricsRow> applyCriteria(Stream<VictoriaMetricsRow> rows, FilterCriteria filter) {
        String itemName = filter.getItemName();
        Instant begin = toInstant(filter.getBeginDate());
        Instant end = toInstant(filter.getEndDate());
        State state = filter.getState();
        Comparator<VictoriaMetricsRow> byTime = Comparator.comparing(VictoriaMetricsRow::time);
        return rows.filter(row -> itemName == null || itemName.equals(row.itemName()))
                .filter(row -> begin == null || !row.time().isBefore(begin))
                .filter(row -> end == null || !row.time().isAfter(end))
                .filter(row -> state == null || matches(row.value(), state, filter.getOperator()))
                .sorted(filter.getOrdering() == FilterCriteria.Ordering.ASCENDING ? byTime : byTime.reversed())
                .skip((long) filter.getPageNumber() * filter.getPageSize()).limit(filter.getPageSize()).toList();
    }

    /**
     * @return true if the page asked for is full, so rows of older windows cannot belong to it
     */
    public boolean isComplete(List<VictoriaMetricsRow> result, FilterCriteria filter) {
        return result.size() >= filter.getPageSize();
    }

    private static @Nullable Instant toInstant(@Nullable ZonedDateTime date) {
        return date != null ? date.toInstant() : null;
    }

    /**
     * Compares a String state as text and any other state as number; values that cannot be compared do not match.
     */
    private static boolean matches(Object value, State state, FilterCriteria.Operator operator) {
        Integer comparison;
        if (state instanceof StringType) {
            String stringState = VictoriaMetricsStateConvertUtils.toStringState(value);
            comparison = stringState != null ? stringState.compareTo(state.toString()) : null;
        } else {
            Number expected = VictoriaMetricsStateConvertUtils.stateToObject(state);
            comparison = value instanceof BigDecimal number && expected != null
                    ? number.compareTo(new BigDecimal(expected.toString()))
                    : null;
        }
        if (comparison == null) {
            return false;
        }
        return switch (operator) {
            case EQ -> comparison == 0;
            case NEQ -> comparison != 0;
            case GT -> comparison > 0;
            case GTE -> comparison >= 0;
            case LT -> comparison < 0;
            case LTE -> comparison <= 0;
        };
    }
}
