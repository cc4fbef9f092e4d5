/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.items;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.items.Item;

/** A number item, with the unit its states are shown in where it has one. */
public class NumberItem extends Item {

    private final @Nullable Unit<?> unit;

    public NumberItem(String name, @Nullable Unit<?> unit) {
        super(name);
        this.unit = unit;
    }

    public @Nullable Unit<?> getUnit() {
        return unit;
    }
}
