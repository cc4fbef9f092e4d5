/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import java.time.Instant;

import org.openhab.core.types.State;

/** A point in time. */
public class DateTimeType implements State {

    private final Instant instant;

    public DateTimeType(Instant instant) {
        this.instant = instant;
    }

    public Instant getInstant() {
        return instant;
    }

    @Override
    public String toString() {
        return instant.toString();
    }
}
