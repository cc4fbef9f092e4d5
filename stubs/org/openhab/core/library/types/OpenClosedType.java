/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/** An open or closed state. */
public enum OpenClosedType implements State {
    OPEN,
    CLOSED
}
