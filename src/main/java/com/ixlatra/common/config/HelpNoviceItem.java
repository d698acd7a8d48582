/*
 * Keeps the set of help already shown as an unmodifiable EnumSet. is checks membership, and add
 * replaces the value with a grown copy. readValue and writeValue convert the set to and from
 * comma-separated text.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * The help already shown, in XML as a comma-separated list of names.
 */
public class HelpNoviceItem extends ConfigItem<Set<HelpNovice>> {

    @SuppressWarnings("unchecked")
    public HelpNoviceItem() {
        // Set.class is cast through Class<?> because a generic class literal does not exist; the
        // default value is an empty set.
        super((Class<Set<HelpNovice>>) (Class<?>) Set.class, Collections.emptySet());
    }

    public boolean is(HelpNovice help) {
        Set<HelpNovice> shown = getValue();
        return shown != null && shown.contains(help);
    }

    public synchronized void add(HelpNovice help) {
        // Builds a fresh copy rather than changing the current value, which is unmodifiable; the
        // method is synchronized so two concurrent adds do not overwrite each other.
        EnumSet<HelpNovice> shown = EnumSet.noneOf(HelpNovice.class);
        if (getValue() != null) {
            shown.addAll(getValue());
        }
        shown.add(help);
        setValue(Collections.unmodifiableSet(shown));
    }

    @Override
    protected Set<HelpNovice> readValue(Element element) {
        EnumSet<HelpNovice> shown = EnumSet.noneOf(HelpNovice.class);
        // Names are trimmed and blanks are skipped, so " WELCOME, " reads as {WELCOME}; an unknown
        // name throws IllegalArgumentException.
        Arrays.stream(element.getTextContent().split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .forEach(s -> shown.add(HelpNovice.valueOf(s)));
        return Collections.unmodifiableSet(shown);
    }

    @Override
    protected void writeValue(Element element, Set<HelpNovice> value) {
        element.setTextContent(value.stream().map(Enum::name).sorted().collect(Collectors.joining(",")));
    }
}
