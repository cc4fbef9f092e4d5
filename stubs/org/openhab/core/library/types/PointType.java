/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/** A geographic location. */
public class PointType implements State {

    private final DecimalType latitude;
    private final DecimalType longitude;
    private final DecimalType altitude;

    public PointType(DecimalType latitude, DecimalType longitude, DecimalType altitude) {
        // Keeps the coordinates exactly as given, while the public openHAB PointType normalizes
        // latitude and longitude into their valid ranges.
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public DecimalType getLatitude() {
        return latitude;
    }

    public DecimalType getLongitude() {
        return longitude;
    }

    public DecimalType getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + altitude;
    }
}
