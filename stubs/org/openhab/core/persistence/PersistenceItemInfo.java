/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.persistence;

/** An item that a persistence service holds states of. */
public interface PersistenceItemInfo {

    String getName();
}
