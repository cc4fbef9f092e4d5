/*
 * Checks the query creator in both directions. One test covers the export windows built for paged
 * newest-first queries, with and without a begin date, the single window of an ascending query,
 * and the empty result without an item name. The other covers local filtering of String states by
 * text comparison and the page-full check. Both tests share one creator whose metric prefix "p."
 * holds a character that the resolver replaces.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openhab.core.library.types.StringType;
import org.openhab.core.persistence.FilterCriteria;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsFilterCriteriaQueryCreator.VictoriaMetricsQuery;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsRepository.VictoriaMetricsRow;

class VictoriaMetricsFilterCriteriaQueryCreatorTest {

    /**
     * "p." + "my-item" gives "p.my-item", and both "." and "-" are invalid in a metric name, so
     * the selector's metric becomes "p_my_item" while the item label keeps "my-item".
     */
    private final VictoriaMetricsFilterCriteriaQueryCreator creator = new VictoriaMetricsFilterCriteriaQueryCreator(
            new VictoriaMetricsMetricNameResolver(new VictoriaMetricsConfiguration(Map.of("metricPrefix", "p."))));

    @Test
    void pagedNewestFirstQueriesReadWindowsBackwardsUntilTheBegin() {
        Instant now = Instant.parse("2026-06-01T00:00:00Z");
        String selector = "{__name__=\"p_my_item\",item=\"my-item\"}";
        // DESCENDING with a page size below Integer.MAX_VALUE is what makes the creator read
        // windows backwards; with no begin date all three look-backs are used and a last query
        // without start reaches the rest of the history.
        FilterCriteria filter = new FilterCriteria().setItemName("my-item")
                .setOrdering(FilterCriteria.Ordering.DESCENDING).setPageSize(1);
        Instant day = now.minus(Duration.ofDays(1));
        Instant month = now.minus(Duration.ofDays(30));
        Instant year = now.minus(Duration.ofDays(365));
        // Each window ends one millisecond before the previous window's start, since export bounds
        // are inclusive; for example the 30-day window ends at day.minusMillis(1), not at day.
        assertEquals(List.of(new VictoriaMetricsQuery(selector, day, now),
                new VictoriaMetricsQuery(selector, month, day.minusMillis(1)),
                new VictoriaMetricsQuery(selector, year, month.minusMillis(1)),
                new VictoriaMetricsQuery(selector, null, year.minusMillis(1))), creator.createQueries(filter, null, now));

        // With begin ten days back, the 1-day window starts after begin and is kept, but the
        // 30-day start is not after begin, so the loop stops and the final query runs from begin
        // up to just before the 1-day window.
        Instant begin = now.minus(Duration.ofDays(10));
        filter.setBeginDate(begin.atZone(ZoneOffset.UTC));
        assertEquals(List.of(new VictoriaMetricsQuery(selector, day, now),
                new VictoriaMetricsQuery(selector, begin, day.minusMillis(1))), creator.createQueries(filter, null, now));

        // Ascending order builds no windows, so one query covers begin to now; the alias replaces
        // the item name in the metric name but not in the item label.
        filter.setOrdering(FilterCriteria.Ordering.ASCENDING);
        assertEquals(List.of(new VictoriaMetricsQuery("{__name__=\"p_alias\",item=\"my-item\"}", begin, now)),
                creator.createQueries(filter, "alias", now));
        // Without an item name no selector can be built, so no query is returned.
        assertEquals(List.of(), creator.createQueries(new FilterCriteria(), null, now));
    }

    @Test
    void stringStatesCompareAsTextAndAPageIsCompleteWhenFull() {
        List<VictoriaMetricsRow> rows = List.of(new VictoriaMetricsRow(Instant.ofEpochMilli(1), "x", "a"),
                new VictoriaMetricsRow(Instant.ofEpochMilli(2), "x", BigDecimal.ONE),
                new VictoriaMetricsRow(Instant.ofEpochMilli(3), "x", "c"),
                new VictoriaMetricsRow(Instant.ofEpochMilli(4), "x", new BigDecimal("2")),
                new VictoriaMetricsRow(Instant.ofEpochMilli(5), "y", "a"));
        // Comparing against a StringType compares text, and the assertion expects the first two
        // rows of "x" in ascending time; "c" is not less than "b", and the "y" row is removed by
        // the item name filter.
        FilterCriteria filter = new FilterCriteria().setItemName("x").setState(new StringType("b"))
                .setOperator(FilterCriteria.Operator.LT).setOrdering(FilterCriteria.Ordering.ASCENDING);
        List<VictoriaMetricsRow> result = creator.applyCriteria(rows.stream(), filter);
        assertEquals(rows.subList(0, 2), result);
        // setPageSize is called after applyCriteria, so only isComplete sees the new size: two
        // rows fill a page of 2 but not a page of 3.
        assertFalse(creator.isComplete(result, filter.setPageSize(3)));
        assertTrue(creator.isComplete(result, filter.setPageSize(2)));
    }
}
