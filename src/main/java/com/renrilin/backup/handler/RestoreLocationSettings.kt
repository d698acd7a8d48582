/*
 * Bundles the settings CrossOsPathMapper.map takes besides the path and OS. With EMPTY no home
 * path is moved, and a path that cannot stay in place is parked.
 */
package com.renrilin.backup.handler

/**
 * Where restored files go when they are restored to their original locations: the user home they were
 * backed up from, the user home here, the folder for files that have no place here, and whether OS
 * metadata files are left out.
 */
data class RestoreLocationSettings(
    val sourceUserHome: String?,
    val destUserHome: String?,
    val alternateLocation: String?,
    val osMetadataFilterEnabled: Boolean,
) {
    companion object {
        /** Nothing to translate: the restore has a restore path of its own. */
        @JvmField
        val EMPTY = RestoreLocationSettings(null, null, null, true)
    }
}
