/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import java.math.BigDecimal;

import org.openhab.core.types.State;

/** A decimal number state. */
public class DecimalType implements State {

    private final BigDecimal value;

    public DecimalType(BigDecimal value) {
        this.value = value;
    }

    public DecimalType(String value) {
        this(new BigDecimal(value));
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
