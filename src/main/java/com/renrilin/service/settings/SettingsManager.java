/*
 * Caches the authority's settings in an insertion-ordered map and loads them from storage in the
 * constructor. The map is keyed by name, or by name#backupSetId for backup-set entries.
 * retrieveSettingsFromAuthority swaps in the fetched valid values, writes them back as JSON and
 * posts the changed names. getGeneralSetting parses a stored value through its definition and
 * falls back to the default. The map is guarded by the instance lock. The fetch and the event post
 * run outside that lock, so a slow authority or a subscriber never blocks readers.
 */
package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.StorageService;
import com.renrilin.setting.SettingDefinition;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The settings the authority sets for this device, kept as JSON in local storage under
 * {@value #STORAGE_KEY}. Only settings of the {@link SettingScope#GENERAL} scope answer
 * {@link #getGeneralSetting}.
 */
public class SettingsManager implements ISettingsManager {
    private static final Logger log = LoggerFactory.getLogger(SettingsManager.class, "SETTINGS:: ");

    /** The local storage key of the kept settings. */
    public static final String STORAGE_KEY = "GENERAL_SETTINGS";

    /**
     * The authority's settings for this device.
     */
    @FunctionalInterface
    public interface AuthoritySettingsSource {
        /**
         * @return the settings, or null while there is no way to ask yet (the kept settings then stay)
         * @throws Exception when the authority cannot be asked or does not answer
         */
        Collection<SettingValue> fetchSettings() throws Exception;
    }

    private final StorageService storage;
    private final EventBus eventBus;
    private final AuthoritySettingsSource authority;
    /**
     * Guarded by this object's lock in every method except the constructor. Iteration follows the
     * order the authority sent, which log uses.
     */
    private final Map<String, SettingValue> settings = new LinkedHashMap<>();

    /**
     * @param storage where the settings are kept (the universal storage)
     * @param eventBus where changes are posted
     * @param authority where the settings come from
     */
    public SettingsManager(StorageService storage, EventBus eventBus, AuthoritySettingsSource authority) {
        this.storage = storage;
        this.eventBus = eventBus;
        this.authority = authority;
        // A missing key leaves the map empty. fromJson parses the whole array before any entry is
        // added, so unreadable JSON also leaves the map empty rather than half-filled.
        storage.getPropertyString(STORAGE_KEY).ifPresent(json -> {
            try {
                fromJson(json).forEach(s -> settings.put(key(s), s));
            } catch (RuntimeException e) {
                log.warn("Unreadable kept settings, starting without them", e);
            }
        });
    }

    @Override
    public synchronized <T> T getGeneralSetting(SettingDefinition<T> setting) {
        // Looked up by plain name, so backup-set entries keyed "name#id" never match; name "x"
        // finds only a GENERAL "x".
        SettingValue stored = settings.get(setting.getName());
        // An entry that isValid rejects is treated the same as an absent one.
        if (stored == null || !stored.isValid()) {
            return setting.getDefaultValue();
        }
        try {
            // If parse throws any RuntimeException, the default is returned instead.
            return setting.parse(stored.getValue());
        } catch (RuntimeException e) {
            log.warn("Setting {} has an unusable value {}, using the default {}", setting.getName(), stored.getValue(),
                setting.getDefaultValue());
            return setting.getDefaultValue();
        }
    }

    @Override
    public void retrieveSettingsFromAuthority() throws SettingsNotAvailableException {
        Collection<SettingValue> fetched;
        try {
            // Called outside the lock so a slow authority does not block getGeneralSetting or log.
            fetched = authority.fetchSettings();
        } catch (Exception e) {
            // Any failure, checked or not, becomes SettingsNotAvailableException, and the kept
            // settings stay as they were.
            throw new SettingsNotAvailableException("Settings not available from the authority", e);
        }
        if (fetched == null) {
            log.info("The authority cannot be asked yet, keeping the current settings");
            return;
        }
        Set<String> changed = new HashSet<>();
        synchronized (this) {
            Map<String, SettingValue> updated = new LinkedHashMap<>();
            // Invalid values are dropped first, so a kept setting that now arrives invalid counts
            // as removed. When a key arrives twice, the last one sent wins.
            fetched.stream().filter(SettingValue::isValid).forEach(s -> updated.put(key(s), s));
            // The union of old and new keys catches additions and removals as well as changes.
            Set<String> keys = new HashSet<>(settings.keySet());
            keys.addAll(updated.keySet());
            for (String key : keys) {
                SettingValue before = settings.get(key);
                SettingValue after = updated.get(key);
                // For example, a=1 becoming a=1 locked marks a, a=1 missing from the fetch marks a
                // as removed, and a=1 becoming a=2 marks a; an unchanged a=1 is not marked.
                if (before == null || after == null || !Objects.equals(before.getValue(), after.getValue())
                    || before.isLocked() != after.isLocked()) {
                    // The reported name is the keyName, not the map key. A change to a backup-set
                    // entry therefore shows under the plain name, and several entries with one
                    // name collapse into a single entry in the set.
                    changed.add(after != null ? after.getKeyName() : before.getKeyName());
                }
            }
            // The map is replaced and saved under the lock, so readers never see a half-updated
            // map.
            settings.clear();
            settings.putAll(updated);
            // If this write throws, the in-memory map already holds the new values and no
            // notification is posted.
            storage.setPropertyString(STORAGE_KEY, toJson(settings.values()));
        }
        // fetched.size() counts invalid entries too, so it can be larger than the number kept.
        log.info("Retrieved {} settings from the authority, changed={}", fetched.size(), changed);
        if (!changed.isEmpty()) {
            // Posted only when something changed, and after the lock is released.
            eventBus.post(new SettingsUpdateNotification(changed));
        }
    }

    @Override
    public synchronized void log(Logger log) {
        if (settings.isEmpty()) {
            log.info("settings=EMPTY");
        }
        // Writes to the logger passed in, which shadows the class logger. A line reads scope,
        // name, "[id]" for backup-set entries, then the value, for example "GENERAL x = 5
        // (locked)".
        settings.values().forEach(s -> log.info("{} {}{} = {}", s.getScope(), s.getKeyName(),
            s.getBackupSetId() == null ? "" : "[" + s.getBackupSetId() + "]", s.getValue() + (s.isLocked() ? " (locked)" : "")));
    }

    /** General settings by name; a backup set's by name and set id. */
    private static String key(SettingValue s) {
        // GENERAL "x" is keyed as "x"; BACKUP_SET "x" for set 7 is keyed as "x#7"; a null set id
        // gives "x#null".
        return s.getScope() == SettingScope.GENERAL ? s.getKeyName() : s.getKeyName() + "#" + s.getBackupSetId();
    }

    /**
     * Null values and set ids are written as JSON null, which fromJson maps back to null.
     */
    private static String toJson(Collection<SettingValue> values) {
        JsonArray array = new JsonArray();
        for (SettingValue s : values) {
            JsonObject o = new JsonObject();
            o.addProperty("keyName", s.getKeyName());
            o.addProperty("value", s.getValue());
            o.addProperty("scope", s.getScope().name());
            o.addProperty("locked", s.isLocked());
            o.addProperty("backupSetId", s.getBackupSetId());
            array.add(o);
        }
        return array.toString();
    }

    private static List<SettingValue> fromJson(String json) {
        List<SettingValue> values = new ArrayList<>();
        // Throws unless the text is an array of objects, each with keyName, a known scope name and
        // locked; value and backupSetId may be missing or null.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            JsonElement value = o.get("value");
            JsonElement backupSetId = o.get("backupSetId");
            values.add(new SettingValue(o.get("keyName").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString(),
                SettingScope.valueOf(o.get("scope").getAsString()), o.get("locked").getAsBoolean(),
                backupSetId == null || backupSetId.isJsonNull() ? null : backupSetId.getAsLong()));
        }
        return values;
    }
}
