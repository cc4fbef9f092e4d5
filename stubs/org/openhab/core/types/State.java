/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.types;

/** The state of an item. */
public interface State {
}
