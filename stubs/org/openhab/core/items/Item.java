/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.items;

import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;

/** An item with a name and its current state. */
public class Item {

    private final String name;
    private State state = UnDefType.NULL;

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
