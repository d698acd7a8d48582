/*
 * Lets the mapper ask whether a path's drive is present through a lambda.
 */
package com.renrilin.backup.handler

/** Says whether the drive or volume holding a path is present on this computer. */
fun interface MountedChecker {
    fun isMounted(path: String): Boolean
}
