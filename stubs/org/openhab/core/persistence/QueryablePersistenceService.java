/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.persistence;

import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.items.Item;

/** A persistence service that stores item states and can be queried for them. */
public interface QueryablePersistenceService {

    String getId();

    String getLabel(@Nullable Locale locale);

    void store(Item item);

    void store(Item item, @Nullable String alias);

    Iterable<HistoricItem> query(FilterCriteria filter);

    Iterable<HistoricItem> query(FilterCriteria filter, @Nullable String alias);

    Set<PersistenceItemInfo> getItemInfo();
}
