/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

/** A contact. */
public class ContactItem extends Item {

    public ContactItem(String name) {
        super(name);
    }
}
