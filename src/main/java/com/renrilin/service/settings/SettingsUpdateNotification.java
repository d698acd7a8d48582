/*
 * An immutable event that names the settings which changed. Subscribers ask it about one
 * definition at a time, matched by the definition's name against the changed names.
 */
package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;

import java.util.Set;

/**
 * Posted on the event bus when settings from the authority changed.
 */
public class SettingsUpdateNotification {
    private final Set<String> changedKeys;

    /**
     * @param changedKeys the names of the settings that changed, were added or were removed
     */
    public SettingsUpdateNotification(Set<String> changedKeys) {
        // Set.copyOf takes an unmodifiable copy, so later changes to the caller's set do not show.
        // It throws on a null set or a null element.
        this.changedKeys = Set.copyOf(changedKeys);
    }

    public boolean hasSettingChanged(SettingDefinition<?> setting) {
        return changedKeys.contains(setting.getName());
    }

    @Override
    public String toString() {
        return "SettingsUpdateNotification" + changedKeys;
    }
}
