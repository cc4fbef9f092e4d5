/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

/** A color, also a dimmer. */
public class ColorItem extends DimmerItem {

    public ColorItem(String name) {
        super(name);
    }
}
