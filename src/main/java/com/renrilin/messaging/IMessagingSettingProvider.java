package com.renrilin.messaging;

/** Gives the messaging settings that shape how messages are handled, by name. */
public interface IMessagingSettingProvider {
    /** The setting's value (a number as an Integer), or null when it is not set. */
    Object fetchSetting(String name);
}
