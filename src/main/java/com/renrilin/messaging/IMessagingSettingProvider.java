package com.renrilin.messaging;

/**
 * The messaging settings the requesting client asked for, by name.
 */
public interface IMessagingSettingProvider {
    /** The setting's value, or null when the client has none. */
    Object fetchSetting(String name);
}
