package com.renrilin.config;

import org.w3c.dom.Element;

/**
 * A part of a config that reads itself from, and writes itself into, its XML element.
 */
public interface XmlConfigNode {
    /**
     * Takes what the element holds; what it does not hold is left as it is.
     */
    void readXml(Element element, ConfigProperties props);

    /**
     * @param includeLocal whether local-only items (see {@link LocalOnly}) are written too
     */
    void writeXml(Element element, boolean includeLocal);
}
