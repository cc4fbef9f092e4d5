/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.items;

/** No item of that name is registered. */
public class ItemNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String name) {
        super("Item '" + name + "' could not be found");
    }
}
