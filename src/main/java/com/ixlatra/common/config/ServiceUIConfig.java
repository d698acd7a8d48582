/*
 * Holds the UI sign-in settings as typed config items, with the automatic sign-in flag shared and
 * the password hash marked local-only.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.LocalOnly;

/**
 * Settings of the desktop UI's sign-in.
 */
public class ServiceUIConfig extends ConfigGroup {
    /**
     * Reads false until set.
     */
    public final ConfigItem<Boolean> autoLogin = new ConfigItem<>(Boolean.class, false);
    /** The offline password hash kept for automatic sign-in. */
    @LocalOnly
    public final ConfigItem<String> autoLoginPasswordHash = new ConfigItem<>(String.class);
}
