/*
 * Runs the service against the VictoriaMetrics server named by VICTORIAMETRICS_URL, and against a
 * recording JDK HTTP server where the test needs to see the requests or to fail them.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openhab.core.items.Item;
import org.openhab.core.items.ItemNotFoundException;
import org.openhab.core.library.items.ColorItem;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.items.SwitchItem;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.HSBType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.persistence.FilterCriteria;
import org.openhab.core.persistence.PersistenceItemInfo;
import org.openhab.core.types.State;

import com.sun.net.httpserver.HttpServer;

import tech.units.indriya.unit.Units;

/**
 * Each test builds its services through activate and its servers through startServer, which enlist
 * them for tearDown. JUnit makes a fresh instance for each test method, so prefix, recorded and
 * importStatuses start out empty in every test.
 */
class VictoriaMetricsPersistenceServiceTest {

    /**
     * Read once when the class loads. If the variable is unset, requireNonNull throws and class
     * initialization fails, so every test errors out instead of running against no server.
     */
    private static final String URL = Objects.requireNonNull(System.getenv("VICTORIAMETRICS_URL"),
            "VICTORIAMETRICS_URL must name the VictoriaMetrics server");

    /**
     * One request as the recording server saw it. authorization is null when the header is absent,
     * and body is the request body decoded as UTF-8.
     */
    private record Recorded(String path, String authorization, String body) {
    }

    /** a metric prefix of its own keeps each test apart from earlier runs */
    private final String prefix = "t" + System.nanoTime() + "_";
    /**
     * Every activated service, so tearDown still deactivates them after a failed assertion.
     */
    private final List<VictoriaMetricsPersistenceService> services = new ArrayList<>();
    /**
     * Every started recording server, stopped in tearDown with no delay.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Filled from the server's handler threads while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();
    /** statuses answered to the next imports of the recording server, then 204 */
    private final Queue<Integer> importStatuses = new ConcurrentLinkedQueue<>();

    /**
     * Services are deactivated before the servers stop, so a deactivation that flushes its queue
     * can still reach a recording server. A service already deactivated inside its test is
     * deactivated again here.
     */
    @AfterEach
    void tearDown() {
        services.forEach(VictoriaMetricsPersistenceService::deactivate);
        servers.forEach(server -> server.stop(0));
    }

    /**
     * Creates and activates a service whose item lookup serves only the given items and throws
     * ItemNotFoundException for any other name; duplicate item names make toMap throw
     * IllegalStateException. The defaults point at the real server under this test's prefix with a
     * short flush interval. Entries in config override them, so Map.of("url", startServer(0))
     * redirects the service to a recording server.
     */
    private VictoriaMetricsPersistenceService activate(Map<String, Object> config, Item... items) {
        Map<String, Item> registry = Arrays.stream(items).collect(Collectors.toMap(Item::getName, item -> item));
        VictoriaMetricsPersistenceService service = new VictoriaMetricsPersistenceService(name -> {
            Item item = registry.get(name);
            if (item == null) {
                throw new ItemNotFoundException(name);
            }
            return item;
        });
        // Copied into a HashMap because Map.of is immutable, and putAll must be able to replace
        // the defaults.
        Map<String, Object> all = new HashMap<>(Map.of("url", URL, "metricPrefix", prefix, "flushInterval", 100));
        all.putAll(config);
        service.activate(all);
        services.add(service);
        return service;
    }

    /**
     * Stores each state in turn by first setting it on the item, because the service is handed the
     * item and not the state. alias is passed through unchanged, with null meaning no alias.
     */
    private static void store(VictoriaMetricsPersistenceService service, Item item, String alias, State... states)
            throws InterruptedException {
        for (State state : states) {
            item.setState(state);
            service.store(item, alias);
            // distinct timestamps
            Thread.sleep(3);
        }
    }

    /**
     * Runs the query and turns each returned item's state into its string, keeping the order the
     * service returns.
     */
    private static List<String> states(VictoriaMetricsPersistenceService service, FilterCriteria filter,
            String alias) {
        return service.query(filter, alias).stream().map(item -> item.getState().toString()).toList();
    }

    /**
     * Sets only the name and ascending order; no dates, state filter or page are given.
     */
    private static FilterCriteria ascending(String itemName) {
        return new FilterCriteria().setItemName(itemName).setOrdering(FilterCriteria.Ordering.ASCENDING);
    }

    /** polls until done, making new samples searchable before each poll */
    private static <T> T await(Supplier<T> poll, Predicate<T> done) throws Exception {
        T result = poll.get();
        // Allows at most 60 retries 500 ms apart, about 30 seconds in all. After that the last
        // result is returned as it is, and the caller's assertion fails on it.
        for (int i = 0; i < 60 && !done.test(result); i++) {
            // The flush request always goes to the real server at URL, even when the test watches
            // a recording server, so it never shows up in recorded.
            java.net.http.HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(URL + "/internal/force_flush")).build(),
                    HttpResponse.BodyHandlers.discarding());
            Thread.sleep(500);
            result = poll.get();
        }
        return result;
    }

    /**
     * Waits for at least size states but returns the whole list, so the caller's equality check
     * still catches extra or missing samples.
     */
    private static List<String> awaitStates(VictoriaMetricsPersistenceService service, String itemName, int size)
            throws Exception {
        return await(() -> states(service, ascending(itemName), null), list -> list.size() >= size);
    }

    /**
     * Starts a JDK HTTP server on the loopback interface at port, or at a free port when port is
     * 0, and returns its base URL. Each request is recorded before it is answered. /health gets
     * 200; any other path takes the next status queued in importStatuses, or 204 once that queue
     * is empty. The -1 length sends the headers with no body.
     */
    private String startServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            recorded.add(new Recorded(path, exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(
                    "/health".equals(path) ? 200 : Objects.requireNonNullElse(importStatuses.poll(), 204), -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Bodies of the Prometheus import requests seen so far, in arrival order. Other paths, such as
     * /health, are left out.
     */
    private List<String> imports() {
        return recorded.stream().filter(request -> request.path().equals("/api/v1/import/prometheus"))
                .map(Recorded::body).toList();
    }

    @Test
    void storesStatesOfSeveralItemTypesAndReadsThemBack() throws Exception {
        NumberItem temperature = new NumberItem("Temperature", Units.CELSIUS);
        SwitchItem light = new SwitchItem("Light");
        StringItem status = new StringItem("Status");
        ColorItem lamp = new ColorItem("Lamp");
        VictoriaMetricsPersistenceService service = activate(Map.of(), temperature, light, status, lamp);
        // The second state is in kelvin and reads back converted to the item's Celsius unit:
        // 295.15 − 273.15 = 22.0 ℃.
        store(service, temperature, null, new QuantityType<>(21.5, Units.CELSIUS),
                new QuantityType<>(295.15, Units.KELVIN));
        store(service, light, null, OnOffType.ON);
        // A quote, a backslash and a newline must survive label escaping, and the empty string
        // must be stored and read back as empty.
        store(service, status, null, new StringType("say \"hi\"\\\n"), new StringType(""));
        store(service, lamp, null, new HSBType(new DecimalType("120"), new PercentType("50"), new PercentType("80")));

        assertEquals(List.of("21.5 ℃", "22.0 ℃"), awaitStates(service, "Temperature", 2));
        assertEquals(List.of("ON"), awaitStates(service, "Light", 1));
        assertEquals(List.of("say \"hi\"\\\n", ""), awaitStates(service, "Status", 2));
        // The color reads back as hue, saturation and brightness from the one stored state.
        assertEquals(List.of("120,50,80"), awaitStates(service, "Lamp", 1));
    }

    @Test
    void queriesByTimeRangeStateOrderAndPageUnderAnAlias() throws Exception {
        NumberItem counter = new NumberItem("Counter", null);
        VictoriaMetricsPersistenceService service = activate(Map.of(), counter);
        // The first sample is stored before begin, so the time range leaves it out.
        store(service, counter, "Alias", new DecimalType("1"));
        ZonedDateTime begin = ZonedDateTime.now();
        Thread.sleep(3);
        store(service, counter, "Alias", new DecimalType("2"), new DecimalType("3"), new DecimalType("4"),
                new DecimalType("5"));
        // Only waits here; all five samples must be searchable before the filtered query is
        // checked.
        await(() -> states(service, ascending("Counter"), "Alias"), list -> list.size() == 5);

        // Worked through: the range keeps 2, 3, 4 and 5; NEQ 4 leaves 2, 3 and 5; descending order
        // gives 5, 3, 2; with pages of two numbered from 0, page 1 holds only 2.
        FilterCriteria filter = new FilterCriteria().setItemName("Counter").setBeginDate(begin)
                .setEndDate(ZonedDateTime.now()).setState(new DecimalType("4"))
                .setOperator(FilterCriteria.Operator.NEQ).setOrdering(FilterCriteria.Ordering.DESCENDING)
                .setPageNumber(1).setPageSize(2);
        assertEquals(List.of("2"), states(service, filter, "Alias"));
        // Without the alias nothing is found, so the samples were stored only under the alias
        // name.
        assertEquals(List.of(), states(service, ascending("Counter"), null));
    }

    @Test
    void itemInfoListsTheStoredItems() throws Exception {
        NumberItem first = new NumberItem("First", null);
        SwitchItem second = new SwitchItem("Second");
        VictoriaMetricsPersistenceService service = activate(Map.of(), first, second);
        store(service, first, null, new DecimalType("1"));
        store(service, second, null, OnOffType.OFF);

        // Polls until both names are listed, forcing flushes between polls as the state queries
        // do.
        Set<String> names = await(
                () -> service.getItemInfo().stream().map(PersistenceItemInfo::getName).collect(Collectors.toSet()),
                set -> set.size() == 2);
        assertEquals(Set.of("First", "Second"), names);
    }

    @Test
    void newStringStatesBeyondTheMaximumAreNotStored() throws Exception {
        StringItem status = new StringItem("Mode");
        VictoriaMetricsPersistenceService service = activate(Map.of("maxStringStates", 2), status);
        store(service, status, null, new StringType("a"), new StringType("b"), new StringType("c"),
                new StringType("a"));

        // With a maximum of 2, a and b are stored, and c would be a third distinct state, so it is
        // dropped. The final a is kept because that state is already known.
        assertEquals(List.of("a", "b", "a"), awaitStates(service, "Mode", 3));
    }

    @Test
    void flushReconnectsOnceTheServerIsThere() throws Exception {
        // Binds a free port and closes the socket at once, which leaves a port with nothing
        // listening for the service to point at.
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        NumberItem item = new NumberItem("Late", null);
        VictoriaMetricsPersistenceService service = activate(Map.of("url", "http://127.0.0.1:" + port), item);
        store(service, item, null, new DecimalType("7"));
        Thread.sleep(300);
        // Nothing listens yet, so no request can have been recorded, even after several flush
        // intervals.
        assertEquals(List.of(), recorded);

        startServer(port);
        // Once the server starts, the queued point is imported. Its line carries the item label
        // and the value 7, followed after the space by a timestamp.
        assertTrue(await(this::imports, list -> !list.isEmpty()).get(0).contains("item=\"Late\"} 7 "));
    }

    @Test
    void failedWriteRequeuesTheBatch() throws Exception {
        // The first import is answered with 500; later imports fall back to 204.
        importStatuses.add(500);
        NumberItem item = new NumberItem("Retried", null);
        VictoriaMetricsPersistenceService service = activate(Map.of("url", startServer(0)), item);
        store(service, item, null, new DecimalType("7"), new DecimalType("8"));

        List<String> imports = await(this::imports, list -> list.size() >= 2);
        // The second import repeats the first body, the same two lines for 7 and 8, so the failed
        // batch was sent again whole.
        assertEquals(imports.get(0), imports.get(1));
        assertEquals(2, imports.get(1).lines().count());
    }

    @Test
    void sendsBasicAndBearerAuthorization() throws Exception {
        String url = startServer(0);
        activate(Map.of("url", url, "user", "user", "password", "pass"));
        activate(Map.of("url", url, "token", "secret"));

        // Both services share one recording server and store no items. The assertion runs right
        // after activation and expects exactly two recorded requests: the first with a Basic
        // header for the user and password, the second with a Bearer header carrying the token. So
        // each activation must have sent one request before returning.
        assertEquals(List.of("Basic dXNlcjpwYXNz", "Bearer secret"),
                recorded.stream().map(Recorded::authorization).toList());
    }

    @Test
    void deactivateFlushesTheQueueAndAClosedRepositoryRefusesRequests() throws Exception {
        String url = startServer(0);
        NumberItem item = new NumberItem("Last", null);
        // The hour-long flush interval keeps the timer from sending the point, so the single
        // import checked right after deactivate comes from deactivate itself.
        VictoriaMetricsPersistenceService service = activate(Map.of("url", url, "flushInterval", 3_600_000), item);
        store(service, item, null, new DecimalType("9"));
        service.deactivate();
        assertEquals(1, imports().size());

        // A Jetty client must be started before it can send requests.
        HttpClient httpClient = new HttpClient();
        httpClient.start();
        VictoriaMetricsConfiguration configuration = new VictoriaMetricsConfiguration(Map.of("url", url));
        VictoriaMetricsRepository repository = new VictoriaMetricsRepository(configuration,
                new VictoriaMetricsMetricNameResolver(configuration), httpClient);
        // Closed before any use. connect and write must then return false without sending
        // anything, which the unchanged recorded size checks.
        repository.close();
        int before = recorded.size();
        assertFalse(repository.connect());
        assertFalse(repository.write(
                List.of(new VictoriaMetricsPoint("m", Map.of("item", "Last"), 1, Instant.now()))));
        assertEquals(before, recorded.size());
        httpClient.stop();
    }
}
