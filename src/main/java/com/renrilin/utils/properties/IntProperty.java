/*
 * Integer.valueOf throws NumberFormatException for text that isn't a number or is outside the int
 * range.
 */
package com.renrilin.utils.properties;

public class IntProperty extends AbstractProperty<Integer> {
    public static IntProperty create() {
        return new IntProperty();
    }

    @Override
    protected Integer parse(String raw) {
        return Integer.valueOf(raw);
    }
}
