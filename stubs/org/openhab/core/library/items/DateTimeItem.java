/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A date and time. */
public class DateTimeItem extends Item {

    public DateTimeItem(String name) {
        super(name);
    }
}
