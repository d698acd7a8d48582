/*
 * Parses the stored text as a long and, on each read, converts it from the unit fixed at creation
 * to whatever unit the caller asks for.
 */
package com.renrilin.utils.properties;

import java.util.concurrent.TimeUnit;

/** A duration stored as a number in the unit given at creation; {@link #getValue()} is in that unit. */
public class TimeProperty extends AbstractProperty<Long> {
    private final TimeUnit unit;

    private TimeProperty(TimeUnit unit) {
        this.unit = unit;
    }

    public static TimeProperty create(TimeUnit unitOfStoredValue) {
        return new TimeProperty(unitOfStoredValue);
    }

    @Override
    protected Long parse(String raw) {
        return Long.valueOf(raw);
    }

    public long getValue(TimeUnit target) {
        // TimeUnit.convert truncates toward coarser units and saturates at the long limits toward
        // finer ones: 90 stored seconds give 1 in MINUTES and 90000 in MILLISECONDS.
        return target.convert(getValue(), unit);
    }

    public long getMillis() {
        return getValue(TimeUnit.MILLISECONDS);
    }

    public int getValueAsInt(TimeUnit target) {
        return Math.toIntExact(getValue(target));
    }
}
