/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.types.util;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.Nullable;

import tech.units.indriya.AbstractUnit;

/** Unit parsing, handed on to Indriya. */
public class UnitUtils {

    /** @return the unit of the text, or null if the text is no unit */
    public static @Nullable Unit<?> parseUnit(@Nullable String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return AbstractUnit.parse(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
