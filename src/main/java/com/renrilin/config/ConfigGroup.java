/*
 * Reads and writes a settings group by reflection over its own public final instance fields whose
 * type is an XmlConfigNode, so a subclass only declares fields. readXml matches each child element
 * to a field by tag name and hands the element to that field's node, skipping unknown tags and,
 * for authority XML, local-only fields. writeXml emits one child per field, leaving out unset,
 * unlocked items. Nested groups recurse through the same two calls.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A group of settings: its public final fields that are config nodes (items, groups, maps), each as the child
 * element named like the field.
 */
public abstract class ConfigGroup implements XmlConfigNode {
    private static final Logger log = LoggerFactory.getLogger(ConfigGroup.class);

    @Override
    public void readXml(Element element, ConfigProperties props) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Skips text, comments and other non-element nodes, such as whitespace between tags.
            if (!(n instanceof Element child)) {
                continue;
            }
            Field field = findField(child.getTagName());
            if (field == null) {
                log.debug("Ignoring unknown config element {} in {}", child.getTagName(), getClass().getSimpleName());
                continue;
            }
            // Authority XML never overwrites a LocalOnly field, even when it carries that element.
            if (props.isFromAuthority() && field.isAnnotationPresent(LocalOnly.class)) {
                continue;
            }
            // A RuntimeException from a child, including an unparsable number or the access
            // failure wrapped in node, is handled below.
            try {
                node(field).readXml(child, props);
            } catch (RuntimeException e) {
                // Strict reads rethrow, so the whole read fails. Lenient reads log and continue
                // with the next element; a ConfigItem then keeps its earlier value and lock,
                // because its readValue throws before either is assigned.
                if (props.isStrict()) {
                    throw e;
                }
                log.warn("SKIP unreadable config element {}: {}", child.getTagName(), e.toString());
            }
        }
    }

    @Override
    public void writeXml(Element element, boolean includeLocal) {
        // Fields come out in reflection order, which Java does not specify, so the order of child
        // elements is not fixed.
        for (Field field : nodeFields()) {
            if (!includeLocal && field.isAnnotationPresent(LocalOnly.class)) {
                continue;
            }
            XmlConfigNode node = node(field);
            // A locked item is still written without a value, so that its lock reaches the XML.
            if (node instanceof ConfigItem<?> item && !item.hasValue() && !item.isLocked()) {
                continue; // an item never set leaves the value that an earlier layer gives
            }
            // The child is named after the field, which is exactly what findField matches when the
            // XML is read back.
            Element child = element.getOwnerDocument().createElement(field.getName());
            node.writeXml(child, includeLocal);
            element.appendChild(child);
        }
    }

    /**
     * Linear search by name; returns null when no node field matches, which readXml logs and
     * skips.
     */
    private Field findField(String name) {
        for (Field field : nodeFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Rebuilt by reflection on every call, including once per child element in readXml. getFields
     * returns only public fields, inherited ones included, so private or non-final nodes are never
     * read or written.
     */
    private List<Field> nodeFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : getClass().getFields()) {
            int m = field.getModifiers();
            if (!Modifier.isStatic(m) && Modifier.isFinal(m) && XmlConfigNode.class.isAssignableFrom(field.getType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private XmlConfigNode node(Field field) {
        try {
            // Turns the checked access failure into IllegalStateException, so callers need no
            // throws clause and readXml's catch treats it like any other read failure.
            return (XmlConfigNode) field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
