/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/** A playing or paused player. */
public enum PlayPauseType implements State {
    PLAY,
    PAUSE
}
