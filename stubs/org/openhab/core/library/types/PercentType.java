/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import java.math.BigDecimal;

/** A percentage state from 0 to 100. */
public class PercentType extends DecimalType {

    public PercentType(BigDecimal value) {
        super(value);
    }

    public PercentType(String value) {
        super(value);
    }
}
