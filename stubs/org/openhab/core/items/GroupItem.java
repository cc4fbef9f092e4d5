/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.items;

import org.eclipse.jdt.annotation.Nullable;

/** A group of items, typed by its base item where it has one. */
public class GroupItem extends Item {

    private final @Nullable Item baseItem;

    public GroupItem(String name, @Nullable Item baseItem) {
        super(name);
        this.baseItem = baseItem;
    }

    public @Nullable Item getBaseItem() {
        return baseItem;
    }
}
