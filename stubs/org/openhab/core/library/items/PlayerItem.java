/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A player. */
public class PlayerItem extends Item {

    public PlayerItem(String name) {
        super(name);
    }
}
