package com.renrilin.service.settings;

import com.renrilin.logging.Logger;
import com.renrilin.setting.SettingDefinition;

/**
 * The device's settings as the authority sets them, kept locally so they hold while the authority is away.
 */
public interface ISettingsManager {
    /**
     * The device-wide value of the setting, or its default when none is stored or the stored one does not
     * parse.
     */
    <T> T getGeneralSetting(SettingDefinition<T> setting);

    /**
     * Fetches the settings from the authority and keeps them; posts a {@link SettingsUpdateNotification}
     * when any changed.
     *
     * @throws SettingsNotAvailableException when the authority does not hand them over
     */
    void retrieveSettingsFromAuthority() throws SettingsNotAvailableException;

    /** Writes every kept setting to the log. */
    void log(Logger log);
}
