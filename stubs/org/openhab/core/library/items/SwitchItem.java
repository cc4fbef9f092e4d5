/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A switch. */
public class SwitchItem extends Item {

    public SwitchItem(String name) {
        super(name);
    }
}
