/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/** An on or off state. */
public enum OnOffType implements State {
    ON,
    OFF;

    public static OnOffType from(boolean on) {
        return on ? ON : OFF;
    }
}
