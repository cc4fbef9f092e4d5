/*
 * HTTP client for a VictoriaMetrics server built on a shared Jetty client. connect probes /health
 * to set the connected flag, and write posts points as Prometheus text. query runs the queries
 * produced by the query creator against the export endpoint and parses the streamed
 * newline-delimited JSON into rows. The label-values endpoint supplies stored item names and
 * string states. newRequest gives every request the base URL, a timeout and an optional
 * Authorization header, and in-flight requests are tracked so that close can abort them and refuse
 * new ones.
 */
package org.openhab.persistence.victoriametrics.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.persistence.FilterCriteria;
import org.openhab.core.types.util.UnitUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the VictoriaMetrics HTTP API.
 */
@NonNullByDefault
public class VictoriaMetricsRepository {

    /**
     * Point in time, item / metric name, state ({@link String}), numeric state ({@link BigDecimal}), or the component
     * values of a dimension item ({@code Map<component, valueAsBigDecimal>}).
     */
    public record VictoriaMetricsRow(Instant time, String itemName, Object value) {
    }

    /**
     * Applied to every request through newRequest, and also bounds the wait for export response
     * headers.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * Look-back window used by getStoredItemNames.
     */
    private static final long ITEM_NAMES_RANGE_DAYS = 365;

    /**
     * Groups the component samples of a dimension item that share a timestamp and an item name
     * into one row.
     */
    private record ComponentKey(Instant time, String itemName) {
    }

    /**
     * Start bound for state label lookups, one millisecond after the Unix epoch, which
     * formatTimestamp renders as "0.001".
     */
    private static final Instant EARLIEST_START = Instant.ofEpochMilli(1);

    private final Logger logger = LoggerFactory.getLogger(VictoriaMetricsRepository.class);

    private final VictoriaMetricsConfiguration configuration;
    private final VictoriaMetricsFilterCriteriaQueryCreator queryCreator;
    private final HttpClient httpClient;
    private final String baseUrl;

    /**
     * connected changes through connect, disconnect and close, while closed is only ever set to
     * true, by close; both are volatile because they are read from other threads.
     */
    private volatile boolean connected;
    private volatile boolean closed;

    /**
     * Concurrent set, so close can iterate it while request threads add and remove entries.
     */
    private final Set<Request> runningRequests = ConcurrentHashMap.newKeySet();

    public VictoriaMetricsRepository(VictoriaMetricsConfiguration configuration,
            VictoriaMetricsMetricNameResolver metricNameResolver, HttpClient httpClient) {
        this.configuration = configuration;
        this.queryCreator = new VictoriaMetricsFilterCriteriaQueryCreator(metricNameResolver);
        this.httpClient = httpClient;
        String url = configuration.getUrl();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public boolean isConnected() {
        return connected && !closed;
    }

    /**
     * Checks the availability of the VictoriaMetrics instance and updates the connection state.
     *
     * @return the new connection state
     */
    public boolean connect() {
        try {
            // Only status 200 counts as healthy, so other 2xx codes leave the repository
            // disconnected.
            ContentResponse response = send(newRequest("/health"));
            connected = response.getStatus() == HttpStatus.OK_200;
            if (connected) {
                logger.debug("Successfully connected to VictoriaMetrics at {}", baseUrl);
            } else {
                logger.debug("VictoriaMetrics health check failed with HTTP status {}", response.getStatus());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            connected = false;
        } catch (TimeoutException | ExecutionException e) {
            logger.debug("VictoriaMetrics health check failed: {}", e.getMessage());
            connected = false;
        }
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * Marks the repository as closed and aborts all HTTP requests currently in progress.
     */
    public void close() {
        // closed is set before the abort loop, while register adds before checking closed. A
        // concurrent request is therefore either found and aborted here or rejected by register.
        closed = true;
        connected = false;
        runningRequests.forEach(request -> request.abort(new IOException("VictoriaMetrics persistence stopped")));
    }

    private ContentResponse send(Request request)
            throws InterruptedException, TimeoutException, ExecutionException {
        // Blocks until the response is complete or fails. The finally clause removes the request
        // in every case, so the set only holds requests that are in flight.
        register(request);
        try {
            return request.send();
        } finally {
            runningRequests.remove(request);
        }
    }

    /**
     * Throws ExecutionException so that callers can handle rejection after close together with
     * ordinary transport failures.
     */
    private void register(Request request) throws ExecutionException {
        runningRequests.add(request);
        if (closed) {
            runningRequests.remove(request);
            throw new ExecutionException(new IOException("VictoriaMetrics persistence stopped"));
        }
    }

    /**
     * Writes the points using a single request to the Prometheus import endpoint.
     *
     * @return {@code true} if the write was successful or the points were rejected as invalid (those are not
     *         retried), {@code false} if all points should be put back to the write queue and retried later
     */
    public boolean write(List<VictoriaMetricsPoint> points) {
        if (points.isEmpty()) {
            return true;
        }
        // One line per point with a trailing newline, so two points become "p1\np2\n".
        String body = points.stream().map(VictoriaMetricsPoint::toPrometheusFormat)
                .collect(Collectors.joining("\n", "", "\n"));
        try {
            ContentResponse response = send(
                    newRequest("/api/v1/import/prometheus").method(HttpMethod.POST).content(
                            new StringContentProvider("text/plain", body, StandardCharsets.UTF_8)));
            int status = response.getStatus();
            // Any 2xx status succeeds and 400 is treated as handled. Other statuses and exceptions
            // fall through to false, telling the caller to retry the whole batch.
            if (HttpStatus.isSuccess(status)) {
                return true;
            } else if (status == HttpStatus.BAD_REQUEST_400) {
                // rejected points are dropped instead of retried
                logger.warn("VictoriaMetrics rejected {} points: {}", points.size(), response.getContentAsString());
                return true;
            }
            logger.debug("Writing to database failed with HTTP status {}", status);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException | ExecutionException e) {
            logger.debug("Writing to database failed: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Runs the queries created for the filter one after another and applies the filter criteria locally to all rows
     * read so far, until the result is complete.
     */
    public List<VictoriaMetricsRow> query(FilterCriteria filter, @Nullable String alias, @Nullable Unit<?> itemUnit) {
        try {
            List<VictoriaMetricsRow> rows = new ArrayList<>();
            // Stays empty when createQueries yields no query.
            List<VictoriaMetricsRow> result = List.of();
            for (VictoriaMetricsFilterCriteriaQueryCreator.VictoriaMetricsQuery query : queryCreator
                    .createQueries(filter, alias, Instant.now())) {
                // Rows accumulate across queries, and the criteria are reapplied to all rows read
                // so far. The loop stops at the first query after which isComplete accepts the
                // result.
                rows.addAll(export(query, itemUnit));
                result = queryCreator.applyCriteria(rows.stream(), filter);
                if (queryCreator.isComplete(result, filter)) {
                    break;
                }
            }
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException | ExecutionException | IOException | JsonParseException
                | IllegalStateException | IllegalArgumentException e) {
            logger.warn("Failed to execute query '{}': {}", filter, e.getMessage());
        }
        return List.of();
    }

    /**
     * Exports the samples matching the query and parses them from the streamed response.
     */
    private List<VictoriaMetricsRow> export(VictoriaMetricsFilterCriteriaQueryCreator.VictoriaMetricsQuery query,
            @Nullable Unit<?> itemUnit) throws InterruptedException, TimeoutException, ExecutionException, IOException {
        logger.trace("Query {}", query);
        // end is always sent, but start only when the query has one; otherwise the server applies
        // its own lower bound.
        Request request = newRequest("/api/v1/export").param("match[]", query.selector())
                .param("end", formatTimestamp(query.end()));
        Instant start = query.start();
        if (start != null) {
            request.param("start", formatTimestamp(start));
        }
        // Streams the body so it is parsed as it arrives instead of being buffered as one string.
        InputStreamResponseListener listener = new InputStreamResponseListener();
        // Stays false on any exception or non-200 status, which makes the finally clause abort the
        // request instead of leaving it open.
        boolean completed = false;
        try {
            register(request);
            request.send(listener);
            // Waits only for the response headers; TimeoutException propagates if they do not
            // arrive in time.
            Response response = listener.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            try (InputStream inputStream = listener.getInputStream()) {
                if (response.getStatus() != HttpStatus.OK_200) {
                    // The error body is read completely into the message, which query logs.
                    throw new IOException("HTTP status " + response.getStatus() + ": "
                            + new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
                }
                List<VictoriaMetricsRow> rows = parseExport(inputStream, itemUnit);
                completed = true;
                return rows;
            }
        } finally {
            if (!completed) {
                request.abort(new IOException("Export aborted"));
            }
            runningRequests.remove(request);
        }
    }

    /**
     * Parses the newline-delimited JSON series returned by the export endpoint, one series per line.
     */
    List<VictoriaMetricsRow> parseExport(InputStream inputStream, @Nullable Unit<?> itemUnit) throws IOException {
        List<VictoriaMetricsRow> rows = new ArrayList<>();
        Set<String> unconvertibleUnits = new LinkedHashSet<>();
        // samples with a component label are grouped by time and item name into a single row
        Map<ComponentKey, Map<String, BigDecimal>> componentRows = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            // Each non-blank line must be a JSON object with a metric object and equally long
            // values and timestamps arrays. Otherwise JsonParseException is thrown, which query
            // catches.
            JsonObject series = JsonParser.parseString(line).getAsJsonObject();
            JsonObject metric = series.getAsJsonObject("metric");
            JsonArray values = series.getAsJsonArray("values");
            JsonArray timestamps = series.getAsJsonArray("timestamps");
            if (metric == null || values == null || timestamps == null || values.size() != timestamps.size()) {
                throw new JsonParseException("Unexpected export format: " + line);
            }
            // The item name comes from the "item" label, then from the metric name, and is
            // otherwise the empty string.
            JsonElement itemElement = metric.get("item");
            if (itemElement == null) {
                itemElement = metric.get("__name__");
            }
            String itemName = itemElement != null ? itemElement.getAsString() : "";
            JsonElement componentElement = metric.get("component");
            JsonElement stateElement = metric.get("state");
            JsonElement unitElement = metric.get("unit");
            // values are converted only if the stored unit is known and convertible to the item unit
            Unit<?> storedUnit = itemUnit != null && unitElement != null
                    ? getStoredUnit(unitElement.getAsString(), itemUnit, unconvertibleUnits)
                    : null;
            // values[i] pairs with timestamps[i], which is in epoch milliseconds.
            for (int i = 0; i < values.size(); i++) {
                BigDecimal value = toBigDecimal(values.get(i));
                // A non-numeric sample is skipped even in a series with a state label, whose rows
                // do not use the numeric value.
                if (value == null) {
                    continue;
                }
                Instant time = Instant.ofEpochMilli(timestamps.get(i).getAsLong());
                // A state label yields a String row, a series without a component label yields a
                // possibly converted number, and a component series is grouped.
                if (stateElement != null) {
                    rows.add(new VictoriaMetricsRow(time, itemName, stateElement.getAsString()));
                } else if (componentElement == null) {
                    rows.add(new VictoriaMetricsRow(time, itemName,
                            storedUnit != null && itemUnit != null ? convert(value, storedUnit, itemUnit) : value));
                } else {
                    // Samples of components "a" and "b" for item X at the same time merge into one
                    // row {a=…, b=…}; a repeated component at the same key overwrites the earlier
                    // value.
                    componentRows.computeIfAbsent(new ComponentKey(time, itemName), k -> new LinkedHashMap<>())
                            .put(componentElement.getAsString(), value);
                }
            }
        }
        // Component rows are appended after all other rows, in first-seen key order, each wrapped
        // as an unmodifiable map.
        componentRows.forEach((key, components) -> rows
                .add(new VictoriaMetricsRow(key.time(), key.itemName(), Collections.unmodifiableMap(components))));
        return rows;
    }

    /**
     * Returns null both for an identical unit and for an unconvertible one, and callers then keep
     * the raw value. The set limits the debug log to once per unit label per parse.
     */
    private @Nullable Unit<?> getStoredUnit(String unitLabel, Unit<?> itemUnit, Set<String> unconvertibleUnits) {
        Unit<?> storedUnit = UnitUtils.parseUnit(unitLabel);
        if (itemUnit.equals(storedUnit)) {
            // the stored values are already in the item unit, no conversion needed
            return null;
        }
        // conversion is only used if the two units are convertible to each other, otherwise fall back to the raw value
        if (storedUnit != null && new QuantityType<>(BigDecimal.ONE, storedUnit).toInvertibleUnit(itemUnit) != null) {
            return storedUnit;
        }
        if (unconvertibleUnits.add(unitLabel)) {
            logger.debug("Reading values stored in unit '{}' in the item unit {}, the units are not convertible",
                    unitLabel, itemUnit);
        }
        return null;
    }

    private BigDecimal convert(BigDecimal value, Unit<?> storedUnit, Unit<?> itemUnit) {
        // Falls back to the raw value if conversion yields null. The result passes through double,
        // so precision is limited to that of a double.
        QuantityType<?> converted = new QuantityType<>(value, storedUnit).toInvertibleUnit(itemUnit);
        return converted != null ? BigDecimal.valueOf(converted.doubleValue()) : value;
    }

    /**
     * JSON null, objects and arrays are not primitives and yield null, like unparsable strings.
     */
    private @Nullable BigDecimal toBigDecimal(JsonElement element) {
        if (element.isJsonPrimitive()) {
            try {
                return element.getAsBigDecimal();
            } catch (NumberFormatException e) {
                // non-numeric values are skipped
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the item names stored during the last year under the metric prefix and suffix configured for this
     * instance.
     */
    public Set<String> getStoredItemNames() {
        String prefix = configuration.getMetricPrefix();
        String suffix = configuration.getMetricSuffix();
        // Without a prefix or suffix, any series with a non-empty item label matches. With prefix
        // "oh_" and no suffix the selector is {__name__=~"oh_.*",item!=""}.
        String selector = prefix.isEmpty() && suffix.isEmpty() ? "{item!=\"\"}"
                : "{__name__=~\"" + prefix + ".*" + suffix + "\",item!=\"\"}";
        Instant start = Instant.now().minus(ITEM_NAMES_RANGE_DAYS, ChronoUnit.DAYS);
        try {
            return getLabelValues("item", selector, start);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            logger.warn("Failed to read the stored item names: {}", e.getMessage());
        }
        // Unlike getStringStates, a failure yields an empty set rather than null.
        return Set.of();
    }

    /**
     * Returns all {@code state} label values stored for the item under the given metric name, or {@code null} if they
     * could not be retrieved.
     */
    public @Nullable Set<String> getStringStates(String metricName, String itemName) {
        // starts at the earliest timestamp so that all stored states are included
        String selector = "{__name__=\"" + metricName + "\",item=\""
                + VictoriaMetricsPoint.escapeLabelValue(itemName) + "\"}";
        // Only the item name is escaped; the metric name is inserted into the selector as given.
        try {
            return getLabelValues("state", selector, EARLIEST_START);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            logger.debug("Failed to read the stored string states of item '{}': {}", itemName, e.getMessage());
        }
        return null;
    }

    /**
     * Wraps transport, parse and JSON shape errors in IOException, so callers handle a single
     * type. The response must be an object with a "data" array of strings, returned in server
     * order with duplicates removed.
     */
    private Set<String> getLabelValues(String labelName, String selector, Instant start)
            throws IOException, InterruptedException {
        try {
            // The end bound is the query creator's OPEN_END, so values up to that instant are
            // included.
            ContentResponse response = send(
                    newRequest("/api/v1/label/%s/values".formatted(labelName)).param("match[]", selector)
                            .param("start", formatTimestamp(start))
                            .param("end", formatTimestamp(VictoriaMetricsFilterCriteriaQueryCreator.OPEN_END)));
            if (response.getStatus() != HttpStatus.OK_200) {
                throw new IOException("Failed to query values of label '" + labelName + "': HTTP status "
                        + response.getStatus() + ": " + response.getContentAsString());
            }
            // getAsJsonObject throws IllegalStateException for a non-object body, which the catch
            // below turns into IOException.
            JsonArray values = JsonParser.parseString(response.getContentAsString()).getAsJsonObject()
                    .getAsJsonArray("data");
            if (values == null) {
                throw new JsonParseException("Unexpected query result: " + response.getContentAsString());
            }
            Set<String> result = new LinkedHashSet<>();
            for (JsonElement value : values) {
                result.add(value.getAsString());
            }
            return result;
        } catch (TimeoutException | ExecutionException | JsonParseException | IllegalStateException e) {
            throw new IOException("Failed to query values of label '" + labelName + "': " + e.getMessage(), e);
        }
    }

    private Request newRequest(String path) {
        // The timeout bounds the whole exchange of each request built here.
        Request request = httpClient.newRequest(baseUrl + path).timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        String user = configuration.getUser();
        String token = configuration.getToken();
        String authorization;
        // A configured user takes precedence over a token. Basic auth sends Base64 of
        // "user:password" in UTF-8, and with neither set no Authorization header is added.
        if (!user.isEmpty()) {
            String credentials = user + ":" + configuration.getPassword();
            authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        } else if (!token.isEmpty()) {
            authorization = "Bearer " + token;
        } else {
            return request;
        }
        return request.header(HttpHeader.AUTHORIZATION, authorization);
    }

    /**
     * Formats the instant as a Unix timestamp in seconds with millisecond precision.
     */
    static String formatTimestamp(Instant instant) {
        // Scale 3 turns milliseconds into seconds, so 1500 ms becomes "1.500"; toPlainString
        // avoids exponent notation.
        return BigDecimal.valueOf(instant.toEpochMilli(), 3).toPlainString();
    }
}
