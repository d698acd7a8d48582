/*
 * Long.valueOf throws NumberFormatException for text that isn't a number or is outside the long
 * range.
 */
package com.renrilin.utils.properties;

public class LongProperty extends AbstractProperty<Long> {
    public static LongProperty create() {
        return new LongProperty();
    }

    @Override
    protected Long parse(String raw) {
        return Long.valueOf(raw);
    }
}
