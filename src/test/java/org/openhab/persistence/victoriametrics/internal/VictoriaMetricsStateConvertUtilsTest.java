/*
 * Checks conversion from item states to the values stored in VictoriaMetricsiand back. roundTrip
 * mimics the service: multi-part states go through stateToComponents and other states through
 * stateToObject. The result is read back by objectToState for the given item, whose type picks the
 * state type. The tests cover round trips for each item type, how the target type is chosen when
 * the item is a group or cannot be found, and the number that reads as the empty string.
 */
package org.openhab.persistence.victoriametrics.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openhab.core.items.GroupItem;
import org.openhab.core.items.Item;
import org.openhab.core.items.ItemNotFoundException;
import org.openhab.core.library.items.ColorItem;
import org.openhab.core.library.items.ContactItem;
import org.openhab.core.library.items.DateTimeItem;
import org.openhab.core.library.items.DimmerItem;
import org.openhab.core.library.items.LocationItem;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.PlayerItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.items.SwitchItem;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.HSBType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.OpenClosedType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.PointType;
import org.openhab.core.library.types.RewindFastforwardType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;

import tech.units.indriya.unit.Units;

class VictoriaMetricsStateConvertUtilsTest {

    /** stores the state as the service does and reads it back as the export gives it */
    private static String roundTrip(Item item, State state) {
        Map<String, BigDecimal> components = VictoriaMetricsStateConvertUtils.stateToComponents(state);
        // A null component map means a single-valued state. Its object's text is reparsed as a
        // BigDecimal, the form numbers take when read from the export.
        Object stored = components != null ? components
                : new BigDecimal(VictoriaMetricsStateConvertUtils.stateToObject(state).toString());
        return VictoriaMetricsStateConvertUtils.objectToState(stored, item).toString();
    }

    @Test
    void statesRoundTripThroughTheirItemTypes() {
        List<State> states = List.of(OnOffType.ON, OpenClosedType.OPEN, new PercentType("40"),
                new DateTimeType(Instant.ofEpochMilli(1500)), RewindFastforwardType.REWIND, new DecimalType("-2.5"),
                new HSBType(new DecimalType("120"), new PercentType("50"), new PercentType("80")),
                new PointType(new DecimalType("52.5"), new DecimalType("13.4"), new DecimalType("34")));
        List<Item> items = List.of(new SwitchItem("s"), new ContactItem("c"), new DimmerItem("d"),
                new DateTimeItem("t"), new PlayerItem("p"), new NumberItem("n", null), new ColorItem("h"),
                new LocationItem("l"));
        // States and items are paired by index, so both lists must keep the same length and order.
        for (int i = 0; i < states.size(); i++) {
            assertEquals(states.get(i).toString(), roundTrip(items.get(i), states.get(i)));
        }
    }

    @Test
    void targetTypeComesFromTheItemOrTheGroupBaseItem() {
        BigDecimal value = new BigDecimal("21.5");
        // A group converts through its base item, here a Celsius number item, giving 21.5 ℃. A
        // group without a base item yields a plain decimal.
        assertEquals("21.5 ℃",
                VictoriaMetricsStateConvertUtils
                        .objectToState(value, new GroupItem("g", new NumberItem("n", Units.CELSIUS))).toString());
        assertEquals("21.5",
                VictoriaMetricsStateConvertUtils.objectToState(value, new GroupItem("g", null)).toString());
        // A single number yields UNDEF for a color item.
        assertEquals(UnDefType.UNDEF, VictoriaMetricsStateConvertUtils.objectToState(value, new ColorItem("c")));
        // When the lookup by name throws ItemNotFoundException, the value still comes back as a
        // plain decimal instead of failing.
        assertEquals("21.5", VictoriaMetricsStateConvertUtils.objectToState(value, "missing", name -> {
            throw new ItemNotFoundException(name);
        }).toString());
    }

    @Test
    void stringSentinelReadsAsEmptyStringOnlyForItsValue() {
        // 1.00 reads as the empty string, so the check ignores scale. Any other number, such as 2,
        // is no string at all: it gives null here and UNDEF for a string item.
        assertEquals("", VictoriaMetricsStateConvertUtils.toStringState(new BigDecimal("1.00")));
        assertEquals("text", VictoriaMetricsStateConvertUtils.toStringState("text"));
        assertNull(VictoriaMetricsStateConvertUtils.toStringState(new BigDecimal("2")));
        assertEquals(UnDefType.UNDEF,
                VictoriaMetricsStateConvertUtils.objectToState(new BigDecimal("2"), new StringItem("s")));
        // A string state yields no numeric object, even when its text parses as a number, as it
        // does here.
        assertNull(VictoriaMetricsStateConvertUtils.stateToObject(new StringType("1")));
    }
}
