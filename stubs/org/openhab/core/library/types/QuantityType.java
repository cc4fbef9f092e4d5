/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import java.math.BigDecimal;

import javax.measure.IncommensurableException;
import javax.measure.Quantity;
import javax.measure.Unit;

import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.types.State;

/** A number with a unit; unit conversion is handed on to Indriya. */
public class QuantityType<T extends Quantity<T>> implements State {

    private final BigDecimal value;
    private final Unit<T> unit;

    public QuantityType(Number value, Unit<T> unit) {
        this.value = value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
        this.unit = unit;
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public Unit<T> getUnit() {
        return unit;
    }

    /** @return this quantity in the target unit, or null if the units are not convertible */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public @Nullable QuantityType<?> toInvertibleUnit(Unit<?> targetUnit) {
        try {
            return new QuantityType(unit.getConverterToAny(targetUnit).convert(value), targetUnit);
        } catch (IncommensurableException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return value.toPlainString() + " " + unit;
    }
}
