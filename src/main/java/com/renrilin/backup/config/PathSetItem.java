/*
 * Makes a path set storable as a config item by handing XML reading and writing to PathSet itself.
 * The item starts as an empty set, not null.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.PathSet;

import org.w3c.dom.Element;

/**
 * A setting holding a path set.
 */
class PathSetItem extends ConfigItem<PathSet> {
    PathSetItem() {
        super(PathSet.class, new PathSet());
    }

    @Override
    protected PathSet readValue(Element element) {
        return PathSet.readXml(element);
    }

    @Override
    protected void writeValue(Element element, PathSet value) {
        value.writeXml(element);
    }
}
