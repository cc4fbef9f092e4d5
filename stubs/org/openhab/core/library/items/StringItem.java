/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A text. */
public class StringItem extends Item {

    public StringItem(String name) {
        super(name);
    }
}
