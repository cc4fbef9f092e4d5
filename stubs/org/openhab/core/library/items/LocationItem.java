/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A location. */
public class LocationItem extends Item {

    public LocationItem(String name) {
        super(name);
    }
}
