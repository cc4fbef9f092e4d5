/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.persistence;

import java.time.ZonedDateTime;

import org.openhab.core.types.State;

/** A state that an item had at a point in time, as a query returns it. */
public interface HistoricItem {

    String getName();

    State getState();

    ZonedDateTime getTimestamp();
}
