/*
 * Holds one typed setting with a lock flag. Both are volatile, and methods copy the value into a
 * local before testing and using it, so a concurrent write cannot change it between the two.
 * setValue respects the lock, but readXml does not, so an XML layer can change a locked value and
 * set or clear the lock. readValue and writeValue convert between the value and element text and
 * are the hooks that subclasses such as PatternListItem override.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * One setting of a config. A locked setting is managed by the authority: {@link #setValue} leaves it as it
 * is, while XML from any source still sets it. In XML the value is the element's text (empty for none) and a
 * lock is the attribute locked="true".
 */
public class ConfigItem<T> implements XmlConfigNode {
    private static final Logger log = LoggerFactory.getLogger(ConfigItem.class);
    private static final String LOCKED = "locked";

    private final Class<T> type;
    private volatile T value;
    private volatile boolean locked;

    public ConfigItem(Class<T> type) {
        this(type, null);
    }

    public ConfigItem(Class<T> type, T defaultValue) {
        this.type = type;
        this.value = defaultValue;
    }

    public T getValue() {
        return value;
    }

    /**
     * Sets the value unless the item is locked.
     */
    public void setValue(T value) {
        // Logs and returns unchanged; a locked item holding 5 still holds 5 after setValue(7).
        if (locked) {
            log.info("SKIP setting locked config item to {}, value stays {}", value, this.value);
            return;
        }
        this.value = value;
    }

    /**
     * True for a value that is not null (and, for text, not empty).
     */
    public boolean hasValue() {
        T v = value;
        // Empty text counts as unset, matching readValue, which turns empty text into null.
        return v != null && !(v instanceof String s && s.isEmpty());
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void readXml(Element element, ConfigProperties props) {
        // readValue runs first, so if it throws, neither the value nor the lock changes.
        this.value = readValue(element);
        // A missing attribute gives empty text, which parseBoolean reads as false, so XML without
        // the attribute unlocks the item.
        this.locked = Boolean.parseBoolean(element.getAttribute(LOCKED));
    }

    @Override
    public void writeXml(Element element, boolean includeLocal) {
        // Only a true lock is written; an unlocked item writes no attribute, which readXml reads
        // back as unlocked.
        if (locked) {
            element.setAttribute(LOCKED, "true");
        }
        T v = value;
        // A null value writes no text, which readValue reads back as null.
        if (v != null) {
            writeValue(element, v);
        }
    }

    /**
     * The value the element holds; null when it is empty.
     */
    protected T readValue(Element element) {
        // Trims first, so whitespace-only text counts as empty and padded text such as " 42 "
        // still parses.
        String text = element.getTextContent().trim();
        if (text.isEmpty()) {
            return null;
        }
        Object parsed;
        if (type == String.class) {
            parsed = text;
        } else if (type == Long.class) {
            // Non-numeric text throws NumberFormatException, which ConfigGroup.readXml rethrows
            // when strict and otherwise logs.
            parsed = Long.valueOf(text);
        } else if (type == Integer.class) {
            parsed = Integer.valueOf(text);
        } else if (type == Boolean.class) {
            // Boolean.valueOf never fails: only "true", in any letter case, gives true, and any
            // other text gives false.
            parsed = Boolean.valueOf(text);
        } else {
            // Any other type whose subclass does not override readValue fails here, at read time.
            throw new IllegalStateException("No XML form for " + type);
        }
        return type.cast(parsed);
    }

    protected void writeValue(Element element, T value) {
        // For String, Long, Integer and Boolean, String.valueOf gives exactly the text readValue
        // parses back.
        element.setTextContent(String.valueOf(value));
    }

    @Override
    public String toString() {
        // For example "5 (locked)"; a null value prints as null.
        return Objects.toString(value) + (locked ? " (locked)" : "");
    }
}
