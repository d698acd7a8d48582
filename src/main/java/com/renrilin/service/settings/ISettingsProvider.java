package com.renrilin.service.settings;

/**
 * Hands out the settings manager of the authorized user.
 */
public interface ISettingsProvider {
    ISettingsManager getSettingsManager();
}
