/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

/** A dimmer, also a switch. */
public class DimmerItem extends SwitchItem {

    public DimmerItem(String name) {
        super(name);
    }
}
