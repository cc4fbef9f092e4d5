/*
 * Converts openHAB states into the numbers or component maps written to VictoriaMetrics, and
 * converts stored values back into states for a given Item. On the write side, stateToObject
 * handles single-value states and stateToComponents splits HSB and point states into named
 * BigDecimal parts; each returns null for states it does not handle. On the read side,
 * objectToState picks the target State type from the Item, or from a group's base item, so the
 * same stored number can become a percent, a switch state or a player state. The player and
 * digital constants are used in both directions and must stay in step.
 */
package org.openhab.persistence.victoriametrics.internal;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.items.GroupItem;
import org.openhab.core.items.Item;
import org.openhab.core.items.ItemNotFoundException;
import org.openhab.core.items.ItemRegistry;
import org.openhab.core.library.items.ColorItem;
import org.openhab.core.library.items.ContactItem;
import org.openhab.core.library.items.DateTimeItem;
import org.openhab.core.library.items.DimmerItem;
import org.openhab.core.library.items.LocationItem;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.PlayerItem;
import org.openhab.core.library.items.RollershutterItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.items.SwitchItem;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.HSBType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.OpenClosedType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.PlayPauseType;
import org.openhab.core.library.types.PointType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.RewindFastforwardType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to convert between openHAB states and values compatible to VictoriaMetrics.
 * Note that VictoriaMetrics stores time series data as 64-bit floating point values,
 * so multi-value types are split into components and other states are mapped to numbers.
 *
 * <br>
 * Conversion rules:
 *
 * <pre>
 * <ul>
 * <li>ColorItem: HSBType
 *  -> {"hue",BigDecimal}, {"saturation",BigDecimal}, {"brightness",BigDecimal}
 * <li>LocationItem: PointType
 *  -> {"latitude",BigDecimal}, {"longitude",BigDecimal}, {"altitude",BigDecimal}
 * <li>NumberItem: DecimalType, QuantityType&lt;?&gt;
 *  -> BigDecimal
 * <li>DimmerItem: PercentType
 *  -> BigDecimal
 * <li>SwitchItem, ContactItem:
 *  -> BigDecimal (ON,OPEN = 1 / OFF,CLOSED = 0)
 * <li>DateTimeItem:
 *  -> BigDecimal (milliseconds since epoch)
 * <li>PlayerItem: PlayPauseType, RewindFastforwardType
 *  -> BigDecimal (PLAY = 1 / PAUSE = 0 / REWIND = 2 / FASTFORWARD = 3)
 * <li>StringItem:
 *  -> BigDecimal only for the sentinel value ("" = {@link VictoriaMetricsPoint#STRING_STATE_VALUE})
 * <li>GroupItem:
 *  -> if BaseItem is one of above
 * </ul>
 * </pre>
 *
 * <br>
 * NOTE: this class is intended for internal use only. Don't reference or extend.
 *
 */
@NonNullByDefault
public class VictoriaMetricsStateConvertUtils {

    /**
     * Boxed Integer values written by stateToObject; the player switch and toBoolean in
     * objectToState read the same numbers back, so changing one side alone breaks round trips.
     */
    static final Number DIGITAL_VALUE_OFF = 0;
    static final Number DIGITAL_VALUE_ON = 1;
    static final Number PLAYER_VALUE_PAUSE = 0;
    static final Number PLAYER_VALUE_PLAY = 1;
    static final Number PLAYER_VALUE_REWIND = 2;
    static final Number PLAYER_VALUE_FASTFORWARD = 3;

    // component keys for multi-value Data Types
    public static final String COMPONENT_HUE = "hue";
    public static final String COMPONENT_SATURATION = "saturation";
    public static final String COMPONENT_BRIGHTNESS = "brightness";
    /**
     * Latitude and longitude are required when reading a location back, while altitude may be
     * absent.
     */
    public static final String COMPONENT_LATITUDE = "latitude";
    public static final String COMPONENT_LONGITUDE = "longitude";
    public static final String COMPONENT_ALTITUDE = "altitude";

    private static final Logger LOGGER = LoggerFactory.getLogger(VictoriaMetricsStateConvertUtils.class);

    /**
     * convert State to Object
     *
     * @param state State of Item
     * @return Object or null if not supported.
     *         DecimalType values are preserved without double-precision conversion
     */
    public static @Nullable Number stateToObject(State state) {
        final Number value;
        // Checked before DecimalType because HSBType is a subclass of PercentType and so of
        // DecimalType; without this early return a color would be stored as a single number.
        if (state instanceof HSBType) {
            // HSBType is stored as components, see stateToComponents
            return null;
        } else if (state instanceof DecimalType decimalState) {
            // Also covers PercentType from dimmers and rollershutters, since it extends
            // DecimalType; the BigDecimal keeps the exact digits, so 21.35 stays 21.35 rather than
            // the nearest double.
            value = decimalState.toBigDecimal();
        } else if (state instanceof QuantityType<?> quantityState) {
            // Only the numeric part is stored and the unit is dropped; on read the Item's own unit
            // is applied again.
            value = quantityState.toBigDecimal();
        } else if (state instanceof OnOffType) {
            value = state == OnOffType.ON ? DIGITAL_VALUE_ON : DIGITAL_VALUE_OFF;
        } else if (state instanceof OpenClosedType) {
            value = state == OpenClosedType.OPEN ? DIGITAL_VALUE_ON : DIGITAL_VALUE_OFF;
        } else if (state instanceof DateTimeType dateTimeState) {
            // Autoboxed to a Long holding epoch milliseconds, so any sub-millisecond part of the
            // instant is lost.
            value = dateTimeState.getInstant().toEpochMilli();
        } else if (state instanceof PlayPauseType) {
            value = state == PlayPauseType.PLAY ? PLAYER_VALUE_PLAY : PLAYER_VALUE_PAUSE;
        } else if (state instanceof RewindFastforwardType) {
            // Any value other than REWIND maps to 3.
            value = state == RewindFastforwardType.REWIND ? PLAYER_VALUE_REWIND : PLAYER_VALUE_FASTFORWARD;
        } else {
            // otherwise, cannot parse to Number
            value = null;
        }
        return value;
    }

    /**
     * Returns an insertion-ordered map with exactly three entries for HSBType and PointType, and
     * null for any other state, including UnDefType.
     */
    public static @Nullable Map<String, BigDecimal> stateToComponents(State state) {
        Map<String, BigDecimal> components = new LinkedHashMap<>();
        if (state instanceof HSBType hsb) {
            components.put(COMPONENT_HUE, hsb.getHue().toBigDecimal());
            components.put(COMPONENT_SATURATION, hsb.getSaturation().toBigDecimal());
            components.put(COMPONENT_BRIGHTNESS, hsb.getBrightness().toBigDecimal());
        } else if (state instanceof PointType point) {
            components.put(COMPONENT_LATITUDE, point.getLatitude().toBigDecimal());
            components.put(COMPONENT_LONGITUDE, point.getLongitude().toBigDecimal());
            components.put(COMPONENT_ALTITUDE, point.getAltitude().toBigDecimal());
        } else {
            return null;
        }
        return components;
    }

    /**
     * convert Object to State
     *
     * @param value Object to convert
     * @param itemName item name to get current state
     * @param itemRegistry ItemRegistry to get Item instance
     * @return State (StringType by default)
     */
    public static State objectToState(Object value, String itemName, ItemRegistry itemRegistry) {
        try {
            // A missing item gives no type to convert to, so the raw value is kept as text; for
            // example, a stored 21.5 becomes the StringType 21.5.
            Item item = itemRegistry.getItem(itemName);
            return objectToState(value, item);
        } catch (ItemNotFoundException e) {
            LOGGER.info("Could not find item '{}' in registry", itemName);
            return new StringType(String.valueOf(value));
        }
    }

    /**
     * Converts a stored value into a String state.
     * A String is returned as is, the {@link VictoriaMetricsPoint#STRING_STATE_VALUE}
     * sentinel as an empty string.
     *
     * @param value stored value
     * @return the string state, an empty string<br>
     *         or null if the value is neither
     */
    public static @Nullable String toStringState(@Nullable Object value) {
        // A String value is returned before the sentinel check, so stored text is never turned
        // into an empty string.
        if (value instanceof String string) {
            return string;
        }
        // compareTo, unlike equals, ignores scale, so a stored value that differs from the
        // sentinel only in trailing zeros still maps to the empty string; any other number gives
        // null.
        if (value instanceof BigDecimal number
                && number.compareTo(new BigDecimal(VictoriaMetricsPoint.STRING_STATE_VALUE.toString())) == 0) {
            return "";
        }
        return null;
    }

    /**
     * convert Object to State
     *
     * @param value Object to convert
     * @param itemToSetState Item whose type determines the State type
     * @return State (UnDefType.UNDEF if not supported)
     */
    public static State objectToState(@Nullable Object value, Item itemToSetState) {
        // For a null value this is the text null, which the numeric branches below cannot parse,
        // and no branch catches that exception.
        String valueStr = String.valueOf(value);
        @Nullable
        Item item = itemToSetState;
        // A group is converted as its base item; a group without a base item leaves item null and
        // ends in the StringType branch near the end.
        if (item instanceof GroupItem groupItem) {
            item = groupItem.getBaseItem();
        }
        // ColorItem is tested before DimmerItem, and DimmerItem before SwitchItem, because each
        // extends the next; reversing the order would read colors as dimmers or dimmers as
        // switches. Multi-value items need the component map, and a plain number gives UNDEF.
        if (item instanceof ColorItem) {
            return value instanceof Map<?, ?> components ? toHSBType(components) : UnDefType.UNDEF;
        }
        if (item instanceof LocationItem) {
            return value instanceof Map<?, ?> components ? toPointType(components) : UnDefType.UNDEF;
        }
        if (item instanceof NumberItem numberItem) {
            // With a unit such as °C, a stored 21.5 becomes the QuantityType 21.5 °C; without a
            // unit it becomes a plain DecimalType.
            Unit<?> unit = numberItem.getUnit();
            if (unit == null) {
                return new DecimalType(valueStr);
            }
            return new QuantityType<>(new BigDecimal(valueStr), unit);
        }
        if (item instanceof DimmerItem) {
            return new PercentType(valueStr);
        }
        if (item instanceof SwitchItem) {
            // valueStr is always a String here, so toBoolean compares text: 1, 1.0 or true in any
            // case give ON, and anything else, such as 0 or 0.5, gives OFF.
            return OnOffType.from(toBoolean(valueStr));
        }
        if (item instanceof ContactItem) {
            return toBoolean(valueStr) ? OpenClosedType.OPEN : OpenClosedType.CLOSED;
        }
        if (item instanceof RollershutterItem) {
            return new PercentType(valueStr);
        }
        if (item instanceof DateTimeItem) {
            // longValue drops any fraction, so 1500.9 becomes 1500 ms after the epoch.
            return new DateTimeType(Instant.ofEpochMilli(new BigDecimal(valueStr).longValue()));
        }
        if (item instanceof PlayerItem) {
            // numbers as written by stateToObject
            return switch (new BigDecimal(valueStr).intValue()) {
                case 0 -> PlayPauseType.PAUSE;
                case 1 -> PlayPauseType.PLAY;
                case 2 -> RewindFastforwardType.REWIND;
                case 3 -> RewindFastforwardType.FASTFORWARD;
                default -> UnDefType.UNDEF;
            };
        }
        if (item instanceof StringItem) {
            // Uses the raw value rather than its text, so a stored number other than the sentinel
            // gives UNDEF instead of a numeric string.
            String stringState = toStringState(value);
            return stringState != null ? new StringType(stringState) : UnDefType.UNDEF;
        }
        // Reached only for a group without a base item; any other leftover item type gives UNDEF.
        if (item == null) {
            return new StringType(valueStr);
        }
        return UnDefType.UNDEF;
    }

    private static State toHSBType(Map<?, ?> components) {
        // A missing key returns null, which fails instanceof, so all three components must be
        // present as BigDecimal or the result is UNDEF.
        if (components.get(COMPONENT_HUE) instanceof BigDecimal hue
                && components.get(COMPONENT_SATURATION) instanceof BigDecimal saturation
                && components.get(COMPONENT_BRIGHTNESS) instanceof BigDecimal brightness) {
            return new HSBType(new DecimalType(hue), new PercentType(saturation), new PercentType(brightness));
        }
        return UnDefType.UNDEF;
    }

    private static State toPointType(Map<?, ?> components) {
        if (components.get(COMPONENT_LATITUDE) instanceof BigDecimal latitude
                && components.get(COMPONENT_LONGITUDE) instanceof BigDecimal longitude) {
            // altitude is optional
            Object altitude = components.get(COMPONENT_ALTITUDE);
            // A missing or non-BigDecimal altitude becomes zero.
            return new PointType(new DecimalType(latitude), new DecimalType(longitude),
                    new DecimalType(altitude instanceof BigDecimal decimal ? decimal : BigDecimal.ZERO));
        }
        return UnDefType.UNDEF;
    }

    /**
     * A Boolean is returned as is, but objectToState only passes Strings; null gives false.
     */
    private static boolean toBoolean(@Nullable Object object) {
        if (object instanceof Boolean booleanObject) {
            return booleanObject;
        }
        if (object != null) {
            return "1".equals(object) || "1.0".equals(object) || Boolean.parseBoolean(String.valueOf(object));
        }
        return false;
    }
}
