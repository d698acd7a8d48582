/*
 * Holds a set's destinations keyed by guid, in insertion order, along with a lock flag. readXml
 * replaces the whole map and the lock flag from the element. writeXml emits the flag only when it
 * is set, plus one empty destination element per id.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigProperties;
import com.renrilin.config.XmlConfigNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The destinations of a backup set by id, in XML &lt;destinations locked="true"&gt;&lt;destination id="42"/&gt;
 * &lt;/destinations&gt;. An XML that has the element holds all of them. A locked list is managed by the
 * authority.
 */
public class DestinationsConfigMap extends LinkedHashMap<Long, DestinationConfig> implements XmlConfigNode {
    private static final long serialVersionUID = 1L;
    private static final String DESTINATION = "destination";
    private static final String ID = "id";
    private static final String LOCKED = "locked";

    private volatile boolean locked;

    /**
     * The key is the destination's own id, so adding the same guid twice keeps one entry, in its
     * first position.
     */
    public synchronized void add(DestinationConfig destination) {
        put(destination.getId(), destination);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public synchronized void readXml(Element element, ConfigProperties props) {
        Map<Long, DestinationConfig> destinations = new LinkedHashMap<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && DESTINATION.equals(e.getTagName())) {
                // A missing or non-numeric id throws before clear(), leaving the map unchanged.
                long id = Long.parseLong(e.getAttribute(ID));
                destinations.put(id, new DestinationConfig(id));
            }
        }
        clear();
        putAll(destinations);
        // An absent attribute reads as false, so an XML without it unlocks the list.
        locked = Boolean.parseBoolean(element.getAttribute(LOCKED));
    }

    @Override
    public synchronized void writeXml(Element element, boolean includeLocal) {
        // includeLocal is not consulted, so the ids and the lock go to every output.
        if (locked) {
            element.setAttribute(LOCKED, "true");
        }
        keySet().forEach(id -> {
            Element e = element.getOwnerDocument().createElement(DESTINATION);
            e.setAttribute(ID, Long.toString(id));
            element.appendChild(e);
        });
    }
}
