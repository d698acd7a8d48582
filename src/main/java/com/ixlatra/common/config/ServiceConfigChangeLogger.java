/*
 * Turns a config's XML into a flat map of path-to-value settings and logs it, first whole and
 * later only as differences. The constructor takes the first snapshot into last; reportCurrent
 * prints that snapshot, while reportDeltaAndUpdate flattens a new config, logs each path whose
 * value differs, and then makes the new map the snapshot. Both report methods lock the object, so
 * a delta never compares against a snapshot that another thread is replacing.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Logs a config as settings (path = value), then on each later report only the settings that changed since
 * the report before. Local-only settings (credentials among them) are never logged.
 */
public class ServiceConfigChangeLogger {
    private static final Logger log = LoggerFactory.getLogger(ServiceConfigChangeLogger.class);

    private final String side;
    /**
     * Insertion-ordered as flatten builds it, so reportCurrent prints the settings in document
     * order.
     */
    private Map<String, String> last;

    /**
     * @param side whose config this is, e.g. "client"
     */
    public ServiceConfigChangeLogger(ServiceConfig config, String side) {
        this.side = side;
        this.last = flatten(config.toXmlString());
    }

    public synchronized void reportCurrent(String event) {
        log.info("{} config at {}: {} settings", side, event, last.size());
        last.forEach((key, value) -> log.info("  {} = {}", key, value));
    }

    public synchronized void reportDeltaAndUpdate(ServiceConfig config, String event) {
        Map<String, String> now = flatten(config.toXmlString());
        // The sorted union of old and new paths, so a setting that appears is logged with before
        // null, and one that disappears is logged with after null.
        TreeSet<String> keys = new TreeSet<>(last.keySet());
        keys.addAll(now.keySet());
        int changes = 0;
        for (String key : keys) {
            String before = last.get(key);
            String after = now.get(key);
            if (!Objects.equals(before, after)) {
                log.info("  {} config change at {}: {} = {} (was {})", side, event, key, after, before);
                changes++;
            }
        }
        log.info("{} config at {}: {} changes", side, event, changes);
        // Replaced even when nothing changed, so the next delta is always taken against the latest
        // config.
        last = now;
    }

    /**
     * The settings of a config XML by path, e.g. "servicePeer.useProxy" or
     * "serviceBackup.backup.backupSets.backupSet[1].name"; attributes as "path@name".
     */
    static Map<String, String> flatten(String xml) {
        try {
            Element root = ServiceConfig.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            Map<String, String> settings = new LinkedHashMap<>();
            flatten(root, "", settings);
            return settings;
        } catch (IOException | SAXException e) {
            // A parse failure leaves as an unchecked exception, so the constructor or delta report
            // that called this throws it.
            throw new IllegalStateException(e);
        }
    }

    private static void flatten(Element element, String path, Map<String, String> settings) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // The id attribute already shows in the element's path suffix, so it is not kept as a
            // setting of its own.
            if (!"id".equals(attr.getName())) {
                settings.put(path + "@" + attr.getName(), attr.getValue());
            }
        }
        boolean hasChildren = false;
        // Counts are kept per tag name and only among this element's own children.
        Map<String, Integer> seen = new HashMap<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                hasChildren = true;
                // A repeated element without an id (e.g. each path of a path set) is told apart by its index.
                String id = child.getAttribute("id");
                // Gives a running count: the first path child gets 1, the second 2.
                int index = seen.merge(child.getTagName(), 1, Integer::sum);
                // Under a parent p, three path children without ids become p.path, p.path[2] and
                // p.path[3]; one with id a becomes p.path[a] whatever its count. Removing the
                // first of the id-less ones shifts the indexes of the rest.
                String suffix = !id.isEmpty() ? "[" + id + "]" : index > 1 ? "[" + index + "]" : "";
                String childPath = (path.isEmpty() ? "" : path + ".") + child.getTagName() + suffix;
                flatten(child, childPath, settings);
            }
        }
        // Only leaves keep their text, an empty leaf as an empty string; an element with child
        // elements drops its own text, and a childless root is skipped.
        if (!hasChildren && !path.isEmpty()) {
            settings.put(path, element.getTextContent());
        }
    }
}
