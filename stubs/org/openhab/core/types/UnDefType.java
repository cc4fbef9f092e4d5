/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.types;

/** An undefined or not yet initialized state. */
public enum UnDefType implements State {
    UNDEF,
    NULL
}
