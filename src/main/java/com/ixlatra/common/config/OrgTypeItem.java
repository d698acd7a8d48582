/*
 * Stores the organization type as plain text and converts it to an OrgType only when get is
 * called, so a bad name is noticed only there.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.config.ConfigItem;

/**
 * The organization type, kept as its name: {@link #getValue()} gives the text as configured, {@link #get()}
 * the type it names.
 */
public class OrgTypeItem extends ConfigItem<String> {
    public OrgTypeItem() {
        super(String.class);
    }

    /**
     * @throws IllegalArgumentException when the configured text names no OrgType
     * @throws NullPointerException when no org type is configured
     */
    public OrgType get() {
        return OrgType.valueOf(getValue());
    }
}
