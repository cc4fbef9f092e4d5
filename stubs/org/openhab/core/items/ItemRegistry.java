/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.items;

/** Looks up the host's items by name. */
public interface ItemRegistry {

    Item getItem(String name) throws ItemNotFoundException;
}
