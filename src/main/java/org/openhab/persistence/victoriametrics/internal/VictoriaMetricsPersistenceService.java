/*
 * The service the host loads: activate reads the configuration and starts the HTTP client, the
 * repository, the write queue and the String state limiter, and schedules the flush. store turns an
 * Item's state into points and queues them, so the host's thread never waits for the server; flush
 * writes them in batches from the scheduler thread. query and getItemInfo read through the
 * repository, and deactivate flushes once more before it stops everything.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.core.items.GroupItem;
import org.openhab.core.items.Item;
import org.openhab.core.items.ItemNotFoundException;
import org.openhab.core.items.ItemRegistry;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.persistence.FilterCriteria;
import org.openhab.core.persistence.HistoricItem;
import org.openhab.core.persistence.PersistenceItemInfo;
import org.openhab.core.persistence.QueryablePersistenceService;
import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistence service storing Item states in VictoriaMetrics.
 */
@NonNullByDefault
@Component(service = QueryablePersistenceService.class, configurationPid = "persistence.victoriametrics")
public class VictoriaMetricsPersistenceService implements QueryablePersistenceService {

    private static final String SERVICE_ID = "victoriametrics";
    private static final String SERVICE_LABEL = "VictoriaMetrics";

    /** A stored state as a query returns it */
    private record VictoriaMetricsHistoricItem(String name, State state, ZonedDateTime timestamp)
            implements HistoricItem {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public ZonedDateTime getTimestamp() {
            return timestamp;
        }
    }

    private final Logger logger = LoggerFactory.getLogger(VictoriaMetricsPersistenceService.class);

    /**
     * Used by query to find the unit values are read in and to turn stored values back into states
     * for the Item.
     */
    private final ItemRegistry itemRegistry;

    /**
     * These stay null until activate succeeds. Each method copies the ones it needs into locals
     * and returns early or returns an empty result while any is null, so calls made before
     * activate do nothing.
     */
    private @Nullable VictoriaMetricsConfiguration configuration;
    private @Nullable VictoriaMetricsMetricNameResolver metricNameResolver;
    private @Nullable HttpClient httpClient;
    private @Nullable VictoriaMetricsRepository repository;
    private @Nullable VictoriaMetricsPointQueue queue;
    private @Nullable VictoriaMetricsStringStateLimiter limiter;
    private @Nullable ScheduledExecutorService scheduler;

    @Activate
    public VictoriaMetricsPersistenceService(final @Reference ItemRegistry itemRegistry) {
        this.itemRegistry = itemRegistry;
    }

    /**
     * If the HTTP client fails to start, the exception is thrown before any field is set, so the
     * service stays inactive. The fields are assigned before the scheduler starts, so the first
     * flush finds them set. With flushInterval 1000, the first flush runs after 1 s, and each
     * later one starts 1 s after the previous one ends.
     */
    @Activate
    public void activate(Map<String, @Nullable Object> config) {
        VictoriaMetricsConfiguration configuration = new VictoriaMetricsConfiguration(config);
        VictoriaMetricsMetricNameResolver metricNameResolver = new VictoriaMetricsMetricNameResolver(configuration);
        HttpClient httpClient = new HttpClient();
        try {
            httpClient.start();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start the HTTP client", e);
        }
        VictoriaMetricsRepository repository = new VictoriaMetricsRepository(configuration, metricNameResolver,
                httpClient);
        this.configuration = configuration;
        this.metricNameResolver = metricNameResolver;
        this.httpClient = httpClient;
        this.repository = repository;
        this.queue = new VictoriaMetricsPointQueue(configuration.getQueueCapacity(),
                configuration.getOverflowStrategy());
        this.limiter = new VictoriaMetricsStringStateLimiter(configuration.getMaxStringStates(),
                repository::getStringStates);
        // A failed connection only logs a warning; store still queues points, and flush tries to
        // connect again while the repository is not connected.
        if (!repository.connect()) {
            logger.warn("Cannot connect to VictoriaMetrics at {}, retrying on the next flush", configuration.getUrl());
        }
        // A single thread means two scheduled flushes never overlap; flush is also synchronized
        // because deactivate calls it from another thread.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(this::flush, configuration.getFlushInterval(),
                configuration.getFlushInterval(), TimeUnit.MILLISECONDS);
        this.scheduler = scheduler;
    }

    /**
     * shutdown stops further scheduled runs and the wait lets a running flush finish. If the wait
     * is interrupted, the interrupt flag is restored and shutdown goes on. The last flush then
     * writes what is still queued before the repository and client are closed.
     */
    @Deactivate
    public void deactivate() {
        ScheduledExecutorService scheduler = this.scheduler;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                scheduler.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        flush();
        VictoriaMetricsRepository repository = this.repository;
        if (repository != null) {
            repository.close();
        }
        HttpClient httpClient = this.httpClient;
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                logger.debug("Failed to stop the HTTP client: {}", e.getMessage());
            }
        }
    }

    @Override
    public String getId() {
        return SERVICE_ID;
    }

    @Override
    public String getLabel(@Nullable Locale locale) {
        return SERVICE_LABEL;
    }

    @Override
    public void store(Item item) {
        store(item, null);
    }

    /**
     * UnDefType states are not stored. A state with components becomes one point per component,
     * each with a component label. A state with a single number becomes one numeric point, with a
     * unit label for a QuantityType. Any other state becomes a String state point. Every point of
     * one call shares the same timestamp.
     */
    @Override
    public void store(Item item, @Nullable String alias) {
        VictoriaMetricsMetricNameResolver metricNameResolver = this.metricNameResolver;
        VictoriaMetricsPointQueue queue = this.queue;
        State state = item.getState();
        if (metricNameResolver == null || queue == null || state instanceof UnDefType) {
            return;
        }
        String itemName = item.getName();
        String metricName = metricNameResolver.getMetricName(itemName, alias);
        Instant now = Instant.now();
        Map<String, BigDecimal> components = VictoriaMetricsStateConvertUtils.stateToComponents(state);
        Number value = VictoriaMetricsStateConvertUtils.stateToObject(state);
        if (components != null) {
            components.forEach((component, componentValue) -> queue.add(new VictoriaMetricsPoint(metricName,
                    Map.of(VictoriaMetricsPoint.TAG_ITEM, itemName, VictoriaMetricsPoint.TAG_COMPONENT, component),
                    componentValue, now)));
        } else if (value != null) {
            // The unit label holds the unit's toString, so a temperature point carries its own
            // unit and query can read it back in the Item's unit.
            Map<String, String> tags = state instanceof QuantityType<?> quantity
                    ? Map.of(VictoriaMetricsPoint.TAG_ITEM, itemName, VictoriaMetricsPoint.TAG_UNIT,
                            quantity.getUnit().toString())
                    : Map.of(VictoriaMetricsPoint.TAG_ITEM, itemName);
            queue.add(new VictoriaMetricsPoint(metricName, tags, value, now));
        } else {
            queue.add(new VictoriaMetricsPoint(metricName, Map.of(VictoriaMetricsPoint.TAG_ITEM, itemName),
                    state.toString(), now));
        }
    }

    /**
     * Writes the queued points in batches until the queue is empty, a write fails or points are deferred.
     */
    private synchronized void flush() {
        // The fields are copied once into locals so that this run works on one consistent set of
        // objects even if activate replaces them meanwhile.
        VictoriaMetricsConfiguration configuration = this.configuration;
        VictoriaMetricsRepository repository = this.repository;
        VictoriaMetricsPointQueue queue = this.queue;
        VictoriaMetricsStringStateLimiter limiter = this.limiter;
        if (configuration == null || repository == null || queue == null || limiter == null) {
            return;
        }
        try {
            // A connection is attempted only when the repository is not connected; if that fails,
            // the loop is skipped and the points stay queued for the next run.
            boolean more = repository.isConnected() || repository.connect();
            while (more && !queue.isEmpty()) {
                // With batchSize 1000 and 2500 queued points that are all accepted, the loop
                // writes batches of 1000, 1000 and 500.
                List<VictoriaMetricsPoint> batch = queue.poll(configuration.getBatchSize());
                VictoriaMetricsStringStateLimiter.Result result = limiter.filter(batch);
                // Deferred points go back to the queue and end the loop after this batch is
                // written, so the same deferred points are not polled again and again in one run.
                queue.requeue(result.deferred());
                more = result.deferred().isEmpty();
                // On a failed write the accepted points are requeued and the repository is
                // disconnected, so the next flush reconnects before writing again.
                if (!repository.write(result.accepted())) {
                    queue.requeue(result.accepted());
                    repository.disconnect();
                    more = false;
                }
            }
            // Dropped points are reported here, once per flush run, instead of once for each point
            // added to a full queue.
            long dropped = queue.takeDroppedCount();
            if (dropped > 0) {
                logger.warn("The write queue is full, {} points were dropped", dropped);
            }
        } catch (RuntimeException e) {
            // keeps the schedule running, which stops at the first exception
            logger.warn("Failed to write to VictoriaMetrics: {}", e.getMessage());
        }
    }

    @Override
    public List<HistoricItem> query(FilterCriteria filter) {
        return query(filter, null);
    }

    /**
     * The Item's unit is passed to the repository so values come back in that unit, for example a
     * value stored in K is returned in °C. Row timestamps are converted to the system default
     * zone.
     */
    @Override
    public List<HistoricItem> query(FilterCriteria filter, @Nullable String alias) {
        VictoriaMetricsRepository repository = this.repository;
        if (repository == null) {
            return List.of();
        }
        return repository.query(filter, alias, getItemUnit(filter.getItemName())).stream()
                .map(row -> (HistoricItem) new VictoriaMetricsHistoricItem(row.itemName(),
                        VictoriaMetricsStateConvertUtils.objectToState(row.value(), row.itemName(), itemRegistry),
                        ZonedDateTime.ofInstant(row.time(), ZoneId.systemDefault())))
                .toList();
    }

    /** @return the unit of a number Item or of a group with a number base item, the one its values are read in */
    private @Nullable Unit<?> getItemUnit(@Nullable String itemName) {
        // Returns null when there is no item name, the Item is unknown, or the Item (or the base
        // item of a group) is not a NumberItem; a group without a base item also gives null.
        if (itemName == null) {
            return null;
        }
        try {
            Item item = itemRegistry.getItem(itemName);
            if (item instanceof GroupItem groupItem) {
                item = groupItem.getBaseItem();
            }
            return item instanceof NumberItem numberItem ? numberItem.getUnit() : null;
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    @Override
    public Set<PersistenceItemInfo> getItemInfo() {
        VictoriaMetricsRepository repository = this.repository;
        if (repository == null) {
            return Set.of();
        }
        // Each stored name is wrapped in a lambda that implements getName.
        return repository.getStoredItemNames().stream().map(name -> (PersistenceItemInfo) () -> name)
                .collect(Collectors.toSet());
    }
}
