/*
 * Boolean.valueOf gives true only for "true" in any letter case; any other text gives false.
 */
package com.renrilin.utils.properties;

public class BooleanProperty extends AbstractProperty<Boolean> {
    public static BooleanProperty create() {
        return new BooleanProperty();
    }

    @Override
    protected Boolean parse(String raw) {
        return Boolean.valueOf(raw);
    }
}
