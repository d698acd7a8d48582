/*
 * Lets the mapper ask about folders through a callback instead of the file system itself.
 */
package com.renrilin.backup.handler

/** Says whether a folder exists on this computer. */
fun interface DirExistsChecker {
    fun exists(path: String): Boolean
}
