/*
 * Path.of resolves the text against the default file system and throws InvalidPathException for
 * text that can't form a path.
 */
package com.renrilin.utils.properties;

import java.nio.file.Path;

/** A path setting; with no value and no default it is null. */
public class PathProperty extends AbstractProperty<Path> {
    public static PathProperty create() {
        return new PathProperty();
    }

    @Override
    protected Path parse(String raw) {
        return Path.of(raw);
    }
}
