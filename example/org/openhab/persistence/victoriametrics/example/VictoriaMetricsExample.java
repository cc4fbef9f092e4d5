/*
 * Example that does the host's part: it creates the service with a configuration map and a small
 * item registry, stores a few states, waits until VictoriaMetrics serves them, prints the stored
 * items and the query results, and deactivates the service. The server URL is the first argument
 * or the VICTORIAMETRICS_URL environment variable.
 */
package org.openhab.persistence.victoriametrics.example;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.openhab.core.persistence.HistoricItem;
import org.openhab.core.types.State;
import org.openhab.persistence.victoriametrics.internal.VictoriaMetricsPersistenceService;

import tech.units.indriya.unit.Units;

public class VictoriaMetricsExample {

    public static void main(String[] args) throws InterruptedException {
        String url = args.length > 0 ? args[0] : System.getenv("VICTORIAMETRICS_URL");
        if (url == null || url.isBlank()) {
            System.err.println("Usage: VictoriaMetricsExample <server URL>, or set VICTORIAMETRICS_URL");
            System.exit(2);
        }
        NumberItem temperature = new NumberItem("Temperature", Units.CELSIUS);
        SwitchItem light = new SwitchItem("Light");
        StringItem status = new StringItem("Status");
        ColorItem lamp = new ColorItem("Lamp");
        Map<String, Item> items = Stream.of(temperature, light, status, lamp)
                .collect(Collectors.toMap(Item::getName, Function.identity()));

        VictoriaMetricsPersistenceService service = new VictoriaMetricsPersistenceService(name -> {
            Item item = items.get(name);
            if (item == null) {
                throw new ItemNotFoundException(name);
            }
            return item;
        });
        service.activate(Map.of("url", url, "metricPrefix", "example_"));

        // the second temperature is stored in K and read back in the item's unit °C
        store(service, temperature, new QuantityType<>(21.5, Units.CELSIUS));
        store(service, temperature, new QuantityType<>(295.15, Units.KELVIN));
        store(service, light, OnOffType.ON);
        store(service, status, new StringType("away from home"));
        store(service, lamp, new HSBType(new DecimalType("120"), new PercentType("50"), new PercentType("80")));

        // new samples become visible for queries a few seconds after they were written
        for (int attempt = 0; attempt < 30 && query(service, lamp).isEmpty(); attempt++) {
            Thread.sleep(1000);
        }
        System.out.println("Stored items: " + service.getItemInfo().stream().map(info -> info.getName()).sorted()
                .collect(Collectors.joining(", ")));
        for (Item item : items.values()) {
            for (HistoricItem historicItem : query(service, item)) {
                System.out.println(historicItem.getTimestamp() + " " + historicItem.getName() + " = "
                        + historicItem.getState());
            }
        }
        service.deactivate();
    }

    private static void store(VictoriaMetricsPersistenceService service, Item item,
            State state) throws InterruptedException {
        item.setState(state);
        service.store(item);
        // distinct timestamps for the states of one item
        Thread.sleep(5);
    }

    private static List<HistoricItem> query(VictoriaMetricsPersistenceService service, Item item) {
        return service.query(new FilterCriteria().setItemName(item.getName())
                .setOrdering(FilterCriteria.Ordering.ASCENDING));
    }
}
