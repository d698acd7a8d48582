/*
 * Declares the one per-path check that source-tree exclusions implement.
 */
package com.renrilin.backup.exclusions

import com.renrilin.io.path.Path

/** Tells whether a path belongs to a source code tree, which backup leaves out. */
interface SourceCodeExclusion {
    fun isExcluded(path: Path): Boolean
}
