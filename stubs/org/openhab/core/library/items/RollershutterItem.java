/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A rollershutter. */
public class RollershutterItem extends Item {

    public RollershutterItem(String name) {
        super(name);
    }
}
