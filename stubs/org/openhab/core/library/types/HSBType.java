/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.library.types;

/** A color of hue, saturation and brightness; its own percentage is the brightness. */
public class HSBType extends PercentType {

    private final DecimalType hue;
    private final PercentType saturation;

    public HSBType(DecimalType hue, PercentType saturation, PercentType brightness) {
        super(brightness.toBigDecimal());
        this.hue = hue;
        this.saturation = saturation;
    }

    public DecimalType getHue() {
        return hue;
    }

    public PercentType getSaturation() {
        return saturation;
    }

    public PercentType getBrightness() {
        return new PercentType(toBigDecimal());
    }

    @Override
    public String toString() {
        return hue + "," + saturation + "," + super.toString();
    }
}
