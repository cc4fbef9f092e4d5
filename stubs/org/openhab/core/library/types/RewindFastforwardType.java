/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/** A rewinding or fast-forwarding player. */
public enum RewindFastforwardType implements State {
    REWIND,
    FASTFORWARD
}
